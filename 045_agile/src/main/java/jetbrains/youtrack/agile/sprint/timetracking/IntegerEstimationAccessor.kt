package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.persistent.XdIssue

/** Estimations held in an integer field; an empty one counts as 0. */
class IntegerEstimationAccessor(prototype: XdCustomFieldPrototype) : IntegerBasedEstimationAccessor(prototype) {
    /**
     * A fractional stored value is cut to its whole part, so 2.7 gives 2. An empty field gives 0.
     */
    override fun getEstimation(issue: XdIssue): Int = (prototype.getValue(issue) as Number?)?.toInt() ?: 0
}
