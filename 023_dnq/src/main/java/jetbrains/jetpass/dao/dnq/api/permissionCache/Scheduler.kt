package jetbrains.jetpass.dao.dnq.api.permissionCache

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Runs the delayed recomputations of the permission cache, one at a time, on a daemon thread.
 */
internal val scheduler: ScheduledExecutorService =
    Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "permission-cache").apply { isDaemon = true } }
