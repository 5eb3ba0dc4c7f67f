/*
 * Turns the recorded field changes of an audit event into API changes. Only changes whose field
 * the type descriptor maps are kept, and each kind of change data becomes its own change class.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.LinkChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor

/**
 * The changes of an audit event as the API shows them: only fields the type's description maps
 * are shown, under the name the API gives them.
 */
object JetPassEvent {
    /**
     * A null descriptor, a field the descriptor does not list, or a field that is not mapped drops
     * the change, so a null descriptor gives an empty sequence. Example: changes to fields a and b
     * where only a is mapped yield one change.
     */
    fun toChanges(changes: Iterable<FieldChangeData>, container: JetPassDAOContainer, descriptor: TypeDescriptor?): Sequence<Change> =
        ListSequence(changes.mapNotNull { change ->
            val field = descriptor?.fields?.get(change.fieldName) as? MappedFieldDescriptor ?: return@mapNotNull null
            // Change data of any other kind is dropped as well.
            when (change) {
                is PropertyChangeData -> JetPassPrimitiveChange(field.apiField, change)
                is LinkChangeData -> JetPassLinkChange(field, change, container)
                is AggregationChangeData -> JetPassAggregationChange(field, change, container)
                else -> null
            }
        })
}
