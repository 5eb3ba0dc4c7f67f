package jetbrains.charisma.timeTracking

import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.timetracking.persistence.XdTimeTrackingSettings
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.query.asSequence

/** The length of a working day and week that time tracking counts with. */
class TimeTrackingProvider {
    /**
     * These are read from the work-time settings on every access, so a change there shows at once.
     */
    val minutesPerDay: Int get() = workTimeSettings.minutesADay
    val daysAWeek: Int get() = workTimeSettings.daysAWeek

    /** Whether the field is the estimation or the spent time of a project that tracks time. */
    fun isTimeTrackingRelated(field: IField): Boolean {
        // A field that is not a custom field has no prototype, so it is never related to time
        // tracking.
        val prototype = field.customFieldPrototype ?: return false
        // The field counts when any enabled project uses its prototype for the estimate or the
        // spent time.
        return XdTimeTrackingSettings.all().asSequence().any { settings ->
            settings.enabled && listOfNotNull(settings.estimate, settings.spentTime).any { it.prototype.entity == prototype }
        }
    }
}

val timeTrackingProvider = TimeTrackingProvider()
