package jetbrains.hub.server.maintenance.performance

import jetbrains.hub.server.feature.HubInternalConfigurationParameters
import mu.KLogging

/** Logs the memory the hub starts with, for comparison with what it uses later. */
object PerformanceMonitor : KLogging() {
    fun init(@Suppress("UNUSED_PARAMETER") config: HubInternalConfigurationParameters) {
        val runtime = Runtime.getRuntime()
        // shr 20 turns bytes into whole MiB, rounding down: 3,670,016 bytes gives 3.
        logger.info { "Memory at start: ${(runtime.totalMemory() - runtime.freeMemory()) shr 20} MB used of ${runtime.maxMemory() shr 20} MB" }
    }
}
