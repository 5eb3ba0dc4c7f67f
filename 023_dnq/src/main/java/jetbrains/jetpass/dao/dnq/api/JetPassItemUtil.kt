/*
 * Converts a Joda DateTime to a Calendar using the default FORMAT locale.
 */
package jetbrains.jetpass.dao.dnq.api

import java.util.Calendar
import java.util.Locale
import org.joda.time.DateTime

fun DateTime.toCalendar(): Calendar = this.toCalendar(Locale.getDefault(Locale.Category.FORMAT))
