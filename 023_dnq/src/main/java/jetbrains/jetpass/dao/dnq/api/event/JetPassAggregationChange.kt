/*
 * Exposes an aggregation field change through the API, with the field name taken from the
 * descriptor and the type name from the API class mapped to the field's entity type, or null when
 * either is absent. Child changes are rebuilt on each access inside a transaction, using that
 * entity type's descriptor.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.jetpass.api.event.AggregationChange
import jetbrains.jetpass.api.event.Change
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.mapping.MappedFieldDescriptor

class JetPassAggregationChange(
        descriptor: MappedFieldDescriptor,
        private val change: AggregationChangeData,
        private val container: JetPassDAOContainer
) : JetPassChange(
        descriptor.apiField,
        change.fieldType?.let { container.getAPIType(it)?.simpleName }
), AggregationChange {
    override val childChanges: Sequence<Change>
        get() = legacyTransactional {
            JetPassEvent.toChanges(change.children, container, change.fieldType?.run(container::getDescriptorForEntityType))
        }
}
