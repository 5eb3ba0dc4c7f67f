/*
 * Summing and the zero value for estimations held as Int. Subclasses only choose how to read an
 * issue's value.
 */
package jetbrains.youtrack.agile.sprint.timetracking

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype

/** Estimations in whole numbers. */
abstract class IntegerBasedEstimationAccessor(prototype: XdCustomFieldPrototype) : TimeTrackingDataAccessor<Int>(prototype) {
    /**
     * This is plain Int addition with no overflow check.
     */
    override fun sumValues(estimation1: Int, estimation2: Int): Int = estimation1 + estimation2

    override val zero: Int get() = 0
}
