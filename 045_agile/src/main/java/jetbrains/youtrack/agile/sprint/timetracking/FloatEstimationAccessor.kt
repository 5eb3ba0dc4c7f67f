/*
 * Reads an issue's estimation from a float custom field and sums the values as floats, starting
 * from zero.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.XdIssue

/** Estimations held in a float field; an empty one counts as 0. */
class FloatEstimationAccessor(prototype: XdCustomFieldPrototype) : TimeTrackingDataAccessor<Float>(prototype) {
    /**
     * Any stored Number is accepted and converted; a null value counts as 0f. Example: a stored
     * 2.5 gives 2.5f.
     */
    override fun getEstimation(issue: XdIssue): Float = (prototype.getValue(issue) as Number?)?.toFloat() ?: 0f

    override fun sumValues(estimation1: Float, estimation2: Float): Float = estimation1 + estimation2

    override val zero: Float get() = 0f
}
