package jetbrains.youtrack.reports.impl.agile

import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

/** Values sampled once a [step] from [start], labelled by date in the time zone [zoneId]. */
abstract class TimeSeriesDataJson(var start: Long = 0, var step: Long = 0, var zoneId: String = "UTC",
                                  var xlabel: String? = null, var ylabel: String? = null) {
    /**
     * Throws on a zone id Joda-Time does not know, so a bad zoneId makes every label of the series
     * fail.
     */
    fun findZone(): DateTimeZone = DateTimeZone.forID(zoneId)

    /** The date label of a time. */
    fun convert(time: Long): String = DateTimeFormat.forPattern("yyyy-MM-dd").withZone(findZone()).print(time)

    /** Each value with the date label of its sample. */
    fun <V> convert(values: List<V>): List<Pair<Any, Any?>> = values.mapIndexed { i, v -> convert(start + i * step) to v }
}
