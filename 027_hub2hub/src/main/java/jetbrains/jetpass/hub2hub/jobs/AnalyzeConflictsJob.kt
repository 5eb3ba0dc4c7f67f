/*
 * Runs conflict analysis for one hub migration as a user job: it applies the license, builds a
 * conflict report from the local and remote executors, and records it in the migration's state
 * machine through the local executor. A cancellation ends the job with no state change, while any
 * other exception is logged and marks the migration failed with its message.
 */
package jetbrains.jetpass.hub2hub.jobs

import java.util.concurrent.CancellationException
import jetbrains.jetpass.hub2hub.conflicts.ConflictsFinder
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.stateMachine.getStateMachine
import jetbrains.jetpass.userManagement.userJob.UserJob
import mu.KLogging

class AnalyzeConflictsJob(private val migration: XdHubMigration) : UserJob(getId(migration)) {
    private val local = migration.localJobExecutor
    private val remote = migration.remoteJobExecutor

    companion object : KLogging(){
        fun getId(migration: XdHubMigration) = "analyze-hub-database-${migration.uuid}"
    }

    override fun execute() {
        logger.debug { "Starting $id" }
        val finder = ConflictsFinder(local, remote, cancellationToken)
        try {
            finder.applyLicenseBeforeAnalyze()
            val report = finder.find()
            local.execute {
                migration.getStateMachine().analyzed(report)
            }
        } catch (e: CancellationException) {
            // do nothing
        } catch (ex: Exception) {
            logger.error(ex) { "Analyze phase failed" }
            local.execute {
                migration.getStateMachine().failed(ex.message)
            }
        }
    }
}
