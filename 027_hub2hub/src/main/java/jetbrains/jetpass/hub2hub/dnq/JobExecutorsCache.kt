package jetbrains.jetpass.hub2hub.dnq

import java.util.concurrent.ConcurrentHashMap
import jetbrains.jetpass.hub2hub.executors.DatabaseJobExecutor
import jetbrains.jetpass.hub2hub.executors.JobExecutor
import org.springframework.stereotype.Component

/** The executor over each migration's imported database, opened once and closed when the migration goes. */
@Component
class JobExecutorsCache {
    private val executors = ConcurrentHashMap<String, DatabaseJobExecutor>()

    /**
     * There is one executor per migration uuid, even under concurrent calls. The folder is opened
     * on first use.
     */
    operator fun get(migration: XdHubMigration): JobExecutor =
        executors.computeIfAbsent(migration.uuid) { DatabaseJobExecutor(migration.getDatabaseFolder()) }

    fun remove(migration: XdHubMigration) {
        // Only an executor that was opened is closed. A second remove does nothing.
        executors.remove(migration.uuid)?.close()
    }
}
