package jetbrains.youtrack.agile.sprint.cell

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import kotlinx.dnq.toXd
import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype

/**
 * The state machines that workflows put on fields of projects. This program runs no workflows, so no field has a
 * state machine: values are set directly and no event leads from one state to another.
 */
class StateMachineProvider {
    /**
     * Always false, because here no field of any project has a state machine.
     */
    fun hasStateMachine(project: Entity, field: Entity?): Boolean = false

    /** The name of the workflow whose state machine rules the field in the project; null when none does. */
    fun getStateMachineName(project: Entity, field: Entity?): String? = null

    /** The event that moves the issue's field to the value; null when no state machine offers one. */
    fun getStateMachineEventToMove(issue: Entity, field: Entity?, value: Entity?): String? = null

    /** The issue's current value of the field, as users read it. */
    fun getLocalizedState(issue: Entity, field: Entity?): String? {
        val prototype = field?.toXd<XdAbstractCustomFieldPrototype>() ?: return null
        // Returns null when the field is null. Of several values, only the first is shown.
        return prototype.type.present(prototype.type.getValues(issue, field).firstOrNull(), DetalizationLevel.BASIC)
    }

    /** Sets the field of the issue to the values; with no state machine there is no event to go through. */
    fun setValueWithStateMachine(issue: Entity, field: Entity?, values: List<Entity?>) {
        val prototype = field?.toXd<XdAbstractCustomFieldPrototype>() ?: return
        // With no field nothing is set. Null entries are dropped before the values are set.
        prototype.type.setValues(issue, field, values.filterNotNull())
    }
}

val stateMachineProvider = StateMachineProvider()
