/*
 * Drives a hub-to-hub migration through upload, extraction, conflict analysis, resolution and
 * database merge, keeping the current state on the migration entity. The notification methods wrap
 * their arguments in private event objects for fireEvent, and each state's handler ignores any
 * event it does not check for. Work for each step is queued through JobFactory. Cancel and Failed
 * both go through fail into FAILED, which, like DONE, ends the environment's migration mode.
 */
package jetbrains.jetpass.hub2hub.dnq.stateMachine

import java.nio.file.Path

import jetbrains.exodus.env.HubEnvironment
import jetbrains.jetpass.dao.api.permissionCache.PermissionCacheUpdater
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport
import jetbrains.jetpass.hub2hub.dnq.XdHubMigration
import jetbrains.jetpass.hub2hub.dnq.XdHubMigrationState
import jetbrains.jetpass.hub2hub.dnq.persist
import jetbrains.jetpass.hub2hub.dnq.restore
import jetbrains.jetpass.hub2hub.executors.ExecutorsContainer
import jetbrains.jetpass.hub2hub.jobs.AnalyzeConflictsJob
import jetbrains.jetpass.hub2hub.jobs.ExtractArchiveJob
import jetbrains.jetpass.hub2hub.jobs.JobFactory
import jetbrains.jetpass.hub2hub.jobs.MergeDatabasesJob
import jetbrains.jetpass.hub2hub.stateMachine.StateMachine
import jetbrains.jetpass.spring.bean

class HubMigrationSMImpl(private val migration: XdHubMigration) : StateMachine<XdHubMigrationState>(), HubMigrationSM {

    private val persistentDataEnvironment: HubEnvironment by bean()
    private val permissionCacheUpdater: PermissionCacheUpdater by bean()

    /**
     * Set by fail just before moving to FAILED and read by FAILED's entry step; it lives in memory
     * only.
     */
    private var clearHighAddress: Boolean = true

    /**
     * Reads and writes go straight to the migration entity, so a new instance over the same
     * migration resumes from its stored state.
     */
    override var currentState: XdHubMigrationState
        get() = migration.state
        set(value) {
            migration.state = value
        }

    override fun describeStates() {
        state(XdHubMigrationState.UPLOAD).onEvent { event ->
            if (event is ArchiveUploaded) {
                // The extract job is queued here, before the transition, because EXTRACT has no
                // entry step; the job takes its path from the upload event.
                JobFactory.queue(ExtractArchiveJob(migration, event.path))
                transitTo(XdHubMigrationState.EXTRACT)
            } else if (event is Cancel) {
                cancel(this)
            } else if (event is Failed) {
                fail(this, event.message)
            }
        }
        state(XdHubMigrationState.EXTRACT).onEvent { event ->
            if (event is Extracted) {
                transitTo(XdHubMigrationState.ANALYSE)
            } else if (event is Cancel) {
                JobFactory.finish(ExtractArchiveJob.getId(migration))
                cancel(this)
            } else if (event is Failed) {
                fail(this, event.message)
            }
        }
        // Unlike the other jobs, analysis starts when ANALYSE is entered rather than from the
        // event that leads there.
        state(XdHubMigrationState.ANALYSE).onEnter {
            JobFactory.queue(AnalyzeConflictsJob(migration))
        }.onEvent { event ->
            if (event is Analyzed) {
                migration.report = event.report.persist()
                transitTo(XdHubMigrationState.RESOLVE)
            } else if (event is Cancel) {
                JobFactory.finish(AnalyzeConflictsJob.getId(migration))
                cancel(this)
            } else if (event is Failed) {
                fail(this, event.message)
            }
        }
        state(XdHubMigrationState.RESOLVE).onEvent { event ->
            if (event is Resolved) {
                val executors = ExecutorsContainer(migration.localJobExecutor, migration.remoteJobExecutor)
                val report = migration.report?.restore(executors)
                // A Resolved event with no stored report, or with conflicts still open, is ignored
                // and the machine stays in RESOLVE.
                if (report != null && report.areAllResolved()) {
                    // Migration mode is started before the merge job is queued; DONE or FAILED
                    // ends it.
                    persistentDataEnvironment.startMigration()
                    JobFactory.queue(MergeDatabasesJob(migration, report, executors))
                    transitTo(XdHubMigrationState.MERGE)
                }
            } else if (event is Cancel) {
                cancel(this)
            } else if (event is Failed) {
                fail(this, event.message)
            }
        }
        state(XdHubMigrationState.MERGE).onEvent { event ->
            if (event is Merged) {
                transitTo(XdHubMigrationState.DONE)
            } else if (event is Cancel) {
                JobFactory.finish(MergeDatabasesJob.getId(migration))
                cancel(this)
            } else if (event is Failed) {
                fail(this, event.message)
            }
        }
        // Clears the high address, leaves migration mode, deletes the database folder and rebuilds
        // the permission cache.
        state(XdHubMigrationState.DONE).onEnter {
            HubEnvironment.clearHighAddress(persistentDataEnvironment)
            persistentDataEnvironment.endMigration()
            migration.removeDatabaseFolder()
            permissionCacheUpdater.fireReinit("Re-init cache after migration complete")
        }
        state(XdHubMigrationState.FAILED).onEnter {
            // The flag chosen in fail decides both how migration mode ends and whether the high
            // address is cleared.
            persistentDataEnvironment.endMigration(clearHighAddress)
            if (clearHighAddress) {
                HubEnvironment.clearHighAddress(persistentDataEnvironment)
            }
        }
    }

    override fun archiveUploaded(path: Path) {
        fireEvent(ArchiveUploaded(path))
    }

    override fun cancel() {
        fireEvent(Cancel())
    }

    override fun extracted() {
        fireEvent(Extracted())
    }

    override fun failed(message: String?) {
        fireEvent(Failed(message))
    }

    override fun analyzed(report: ConflictReport) {
        fireEvent(Analyzed(report))
    }

    override fun resolved() {
        fireEvent(Resolved())
    }

    override fun merged() {
        fireEvent(Merged())
    }


    private class ArchiveUploaded(val path: Path)

    private class Extracted

    private class Analyzed(val report: ConflictReport)

    private class Resolved

    private class Merged

    private class Cancel

    private class Failed(val message: String?)

    private fun fail(eventDescriptor: StateMachine<XdHubMigrationState>.EventDescriptor, message: String?) {
        migration.message = message
        /**
         * True only when the state being left is in this list; a Failed event during MERGE, for
         * example, sets it to false, so FAILED ends migration mode with false and skips clearing
         * the high address.
         */
        clearHighAddress = listOf(
                XdHubMigrationState.UPLOAD,
                XdHubMigrationState.EXTRACT,
                XdHubMigrationState.ANALYSE,
                XdHubMigrationState.RESOLVE,
                XdHubMigrationState.DONE
        ).contains(migration.state)
        eventDescriptor.transitTo(XdHubMigrationState.FAILED)
    }

    private fun cancel(eventDescriptor: StateMachine<XdHubMigrationState>.EventDescriptor) {
        // Cancelling is a failure with a fixed message, so a cancelled migration also ends in
        // FAILED.
        fail(eventDescriptor, "Cancelled by user")
    }
}
