/*
 * Defines how a board reads numeric estimation and spent time from issues, and picks the concrete
 * reader for a given board. The abstract class fixes the value type T and leaves extraction,
 * addition and the zero value to subclasses. The companion's getAccessor checks the board's time
 * field and the current user's read access before choosing an integer, float or period accessor by
 * field type. A null result means the board gets no time-tracking data.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.getPermittedProjectCustomFields
import jetbrains.charisma.customfields.simple.common.floatFieldType
import jetbrains.charisma.customfields.simple.common.integerFieldType
import jetbrains.charisma.customfields.simple.common.periodFieldType
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.timeTracking.getTimeTrackingSpentTime
import jetbrains.charisma.timeTracking.timeTrackingProvider
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.core.security.Security.CustomFieldsAccess
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import mu.KLogging

abstract class TimeTrackingDataAccessor<T : Number>(protected val prototype: XdCustomFieldPrototype) where T : Comparable<T> {

    abstract fun getEstimation(issue: XdIssue): T

    abstract fun sumValues(estimation1: T, estimation2: T): T

    /**
     * This is the default when no spent-time field is read: a resolved issue counts its whole
     * estimation as spent. For example, a resolved issue with estimation 8 gives 8, and an
     * unresolved one gives zero.
     */
    open fun getSpentTime(issue: XdIssue): T {
        return if (issue.isResolved) getEstimation(issue) else zero
    }

    abstract val zero: T

    /**
     * Subclasses report true when spent time comes from a field of its own rather than from the
     * resolved-issue rule above.
     */
    open val hasExplicitSpentTime: Boolean
        get() = false

    fun getDefaultTimeTrackingData(): TimeTrackingData<T> {
        return TimeTrackingData(this)
    }

    companion object : KLogging(){
        fun getAccessor(agile: XdAgile?): TimeTrackingDataAccessor<*>? {
            if (agile == null) return null
            val prototype = agile.timePrototype ?: return null

            // This is true only if every project of the board has a spent-time field. A board with
            // no projects also yields true, because all() on an empty sequence is true.
            val hasSpentTime = agile.projects.asSequence().all { timeTrackingProvider.getTimeTrackingSpentTime(it.entity) != null }
            val permittedFields = getPermittedProjectCustomFields(currentUser.get().toXd<XdUser>(), CustomFieldsAccess.UNSORTED_READ, prototype)
            // These are the project-level instances of the time prototype that are attached to the
            // board's projects, each counted once.
            val projectFields = agile.projects.flatMapDistinct(XdProject::fields).intersect(prototype.instances)

            // No accessor if the time field is unreadable for the current user in any project of the board
            if (projectFields.exclude(permittedFields).isNotEmpty) return null

            return getAccessor(prototype, hasSpentTime)
        }

        private fun getAccessor(prototype: XdCustomFieldPrototype, hasSpentTime: Boolean): TimeTrackingDataAccessor<*> {
            val fieldType = prototype.type
            // Any other field type throws IllegalArgumentException, so the public getAccessor
            // fails for it rather than returning null.
            return when (fieldType) {
                integerFieldType ->
                    IntegerEstimationAccessor(prototype)
                floatFieldType ->
                    FloatEstimationAccessor(prototype)
                periodFieldType ->
                    PeriodEstimationAccessor(prototype, hasSpentTime)
                else -> throw IllegalArgumentException()
            }
        }
    }
}
