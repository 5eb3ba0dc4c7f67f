package jetbrains.youtrack.core.dates

import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

/** The tracker's date formats by name: "optimal" (date and time to the minute), "date" and "datetime" (with seconds). */
object DateFormats {
    /**
     * HH is the 24-hour clock. "optimal" leaves out the seconds that "datetime" keeps.
     */
    private val formats = mapOf("optimal" to "yyyy-MM-dd HH:mm", "date" to "yyyy-MM-dd", "datetime" to "yyyy-MM-dd HH:mm:ss")

    /**
     * An unknown name throws instead of falling back. Each call builds a new formatter.
     */
    @JvmStatic
    fun getFormatter(name: String): DateTimeFormatter =
            DateTimeFormat.forPattern(formats[name] ?: throw IllegalArgumentException("Unknown date format [$name]"))
}
