package jetbrains.jetpass.dao.dnq.api.settings

import org.springframework.stereotype.Component

/**
 * The log categories written at debug level ("category:trace" at trace level), as the simple
 * logger's settings (system properties "org.slf4j.simpleLogger.log.<category>") give them; set
 * categories apply to the loggers made afterwards.
 */
@Component("logFileService")
class LogFileServiceImpl : LogFileService {
    /**
     * Read from the system properties on each call, sorted by name. Levels other than debug and
     * trace are left out, and the case of the level is ignored.
     */
    override var debugCategories: List<String>
        get() = System.getProperties().stringPropertyNames().filter { it.startsWith(PREFIX) }.sorted().mapNotNull { key ->
            when (System.getProperty(key).lowercase()) {
                "debug" -> key.removePrefix(PREFIX)
                "trace" -> key.removePrefix(PREFIX) + LogFileService.TRACE_SUFFIX
                else -> null
            }
        }
        set(value) {
            // Every category set now is cleared first, so a new list replaces the old one.
            // Properties at other levels are left alone.
            debugCategories.forEach { System.clearProperty(PREFIX + it.removeSuffix(LogFileService.TRACE_SUFFIX)) }
            value.forEach { System.setProperty(PREFIX + it.removeSuffix(LogFileService.TRACE_SUFFIX), if (it.endsWith(LogFileService.TRACE_SUFFIX)) "trace" else "debug") }
        }

    private companion object {
        const val PREFIX = "org.slf4j.simpleLogger.log."
    }
}
