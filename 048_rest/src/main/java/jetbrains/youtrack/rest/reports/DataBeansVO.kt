/*
 * Provides helpers that turn raw report values into presentation objects and strings.
 */
package jetbrains.youtrack.rest.reports

import jetbrains.youtrack.timetracking.h
import jetbrains.youtrack.timetracking.m
import jetbrains.youtrack.timetracking.workTimeSettings

import org.joda.time.Period

/**
 * Parses the receiver by type name. "Period" and "int" parse as Int, and only "Period" reformats
 * through workTimeSettings. Non-numeric text throws NumberFormatException, and any other type name
 * throws IllegalStateException.
 */
fun String.toValuePresentation(valueType: String): OldValuePresentation = when (valueType) {
    "Period" ->
        OldValuePresentation(toInt(), workTimeSettings.format(toInt()))
    "int" ->
        OldValuePresentation(toInt(), this)
    "float" ->
        OldValuePresentation(toFloat(), this)
    else ->
        throw IllegalStateException("unknown field type " + valueType)
}

/**
 * Reads only the hours and minutes fields and ignores the others. For example, 2 hours 5 minutes
 * gives "2", h, a space, "5" and m, while zero for both gives "".
 */
internal fun Period.toPeriodPresentation(): String {
    val minutesPeriod = minutes
    val hoursPeriod = hours

    val minutes = if (minutesPeriod > 0) minutesPeriod.toString() + m else ""
    var hours = if (hoursPeriod > 0) hoursPeriod.toString() + h + (if (minutesPeriod > 0) " " else "") else ""

    return hours + minutes
}
