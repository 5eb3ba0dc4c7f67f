/*
 * Runs a migration's merge phase as a background user job. A DataMerger, given the conflict report
 * and the job's cancellation token, merges the data and then runs the post-migration tasks. After
 * that the state machine moves to merged, or to failed with the error message, and the change is
 * flushed inside executors.local. Cancellation records no state.
 */
package jetbrains.jetpass.hub2hub.jobs

import java.util.concurrent.CancellationException

import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.conflicts.DataMerger
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.flush
import jetbrains.jetpass.hub2hub.dnq.stateMachine.getStateMachine
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.userManagement.userJob.UserJob

import mu.KLogging

class MergeDatabasesJob(private val migration: XdHubMigration, private val conflictReport: ConflictReport, private val executors: ExecutorsContainer) : UserJob(getId(migration)) {
    companion object : KLogging() {
        fun getId(migration: XdHubMigration): String {
            return "merge-hub-database-${migration.uuid}"
        }
    }

    override fun execute() {
        logger.debug { "Starting $id" }
        try {
            // runAfterMigrationTasks is called only after merge returns normally, and state is
            // updated only after both finish.
            DataMerger(executors, conflictReport, cancellationToken).also {
                it.merge()
                it.runAfterMigrationTasks()
            }
            executors.local {
                migration.getStateMachine().merged()
                // flush runs in the same local block as the state change, after it.
                flush()
            }
        } catch (e: CancellationException) {
            //do nothing
        } catch (ex: Exception) {
            logger.error(ex) { "Merge phase failed" }
            executors.local {
                migration.getStateMachine().failed(ex.message)
                flush()
            }
        }
    }
}
