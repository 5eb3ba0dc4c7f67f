/*
 * Converts release dates between day-month-year strings and Calendar or epoch-millisecond values.
 * Parsing and printing both use the UTC zone and English locale, so the same string gives the same
 * instant on any host.
 */
package jetbrains.jetpass.service.api

import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat
import org.joda.time.format.DateTimeFormatter

object ReleaseDateParser {
    /**
     * Expects a two-digit day, a two-digit month and a four-digit year, joined by hyphens; parsed
     * values fall at midnight UTC.
     */
    private val format: DateTimeFormatter = DateTimeFormat.forPattern("dd-MM-yyyy").withLocale(Locale.ENGLISH).withZoneUTC()

    fun printCalendar(calendar: Calendar): String {
        return format.print(calendar.timeInMillis)
    }

    fun parseCalendar(releaseDate: String): Calendar {
        // A UTC calendar keeps the calendar fields matching the parsed UTC midnight.
        val calendar = Calendar.getInstance(DateTimeZone.UTC.toTimeZone())
        calendar.time = Date(parseDate(releaseDate).millis)
        return calendar
    }

    fun parseLong(releaseDate: String): Long {
        return parseDate(releaseDate).millis
    }

    // Falls back to the current time when the date can't be parsed
    private fun parseDate(releaseDate: String): DateTime {
        return try {
            format.parseDateTime(releaseDate)
        } catch (ex: IllegalArgumentException) {
            DateTime.now()
        }

    }
}
