package jetbrains.youtrack.core.dates

import org.joda.time.DateTime
import org.joda.time.DateTimeZone

/** Day bounds of instants in a zone. */
object DateMath {
    /**
     * This is the start of the day in the given zone, not UTC midnight.
     */
    fun getDateStartInTimezone(instant: Long, zone: DateTimeZone): Long =
            DateTime(instant, zone).withTimeAtStartOfDay().millis

    /** The last millisecond of the instant's day. */
    fun getDateFinishInTimezone(instant: Long, zone: DateTimeZone): Long =
            DateTime(instant, zone).withTimeAtStartOfDay().plusDays(1).millis - 1

    /**
     * True only at a UTC day start, such as 0 or 86400000.
     */
    fun isDateStartInUTC(instant: Long): Boolean = getDateStartInTimezone(instant, DateTimeZone.UTC) == instant

    /**
     * True only at a UTC day's last millisecond, such as 86399999.
     */
    fun isDateFinishInUTC(instant: Long): Boolean = getDateFinishInTimezone(instant, DateTimeZone.UTC) == instant
}
