package jetbrains.jetpass.hub2hub.dnq.stateMachine

import java.nio.file.Path
import jetbrains.jetpass.hub2hub.conflicts.ConflictReport

/** The events that move a hub migration on: each is handled by the state the migration is in, or ignored there. */
interface HubMigrationSM {
    fun archiveUploaded(path: Path)
    fun cancel()
    fun extracted()
    fun failed(message: String?)
    /**
     * Carries the conflicts found, which are kept until they are resolved.
     */
    fun analyzed(report: ConflictReport)
    fun resolved()
    fun merged()
}
