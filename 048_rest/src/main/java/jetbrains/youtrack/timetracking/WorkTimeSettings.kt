package jetbrains.youtrack.timetracking

import jetbrains.charisma.customfields.plugin.Periods
import jetbrains.youtrack.api.l10n.localizer

/** The working time that periods are counted in: a week of 5 days of 8 hours. */
class WorkTimeSettings {
    /**
     * 480 minutes a day, so a week is 5 × 480 = 2400 minutes.
     */
    val minutesADay: Int get() = 8 * 60
    val daysAWeek: Int get() = 5

    /** Minutes as a period, such as "1w 2d 3h 4m". */
    fun format(minutes: Int): String = Periods.formatPeriod(minutes)
}

val workTimeSettings = WorkTimeSettings()

/** The units of hours and minutes as the user reads them. */
val h: String get() = localizer.localizedMsg("TimeTracking.h")
val m: String get() = localizer.localizedMsg("TimeTracking.m")
