package jetbrains.jetpass.dao.dnq.api.metrics

import jetbrains.jetpass.api.metrics.Database
import jetbrains.jetpass.api.metrics.Memory

/** Gives the figures of the running hub: its memory, its database and its logs folder. */
interface MetricsFactory {
    val memoryMetrics: Memory
    val databaseMetrics: Database
    /**
     * A path given as a string.
     */
    val logsFolder: String
}
