package jetbrains.charisma.timeTracking

import jetbrains.youtrack.timetracking.workTimeSettings

/** The length of a working day and week that time tracking counts with. */
class TimeTrackingProvider {
    val minutesPerDay: Int get() = workTimeSettings.minutesADay
    val daysAWeek: Int get() = workTimeSettings.daysAWeek
}

val timeTrackingProvider = TimeTrackingProvider()
