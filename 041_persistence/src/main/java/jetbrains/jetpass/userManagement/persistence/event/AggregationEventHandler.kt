package jetbrains.jetpass.userManagement.persistence.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventType
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.wrapper

/**
 * Reports the changes of a child entity (one the audit does not show by itself) as an update of
 * a field of its parent.
 */
abstract class AggregationEventHandler<P : XdUUIDObject, C : XdEntity> {
    /** A parent has at most one such child: the change is not keyed by the child's id. */
    open val isFieldScalar: Boolean = false

    abstract fun isApplicable(change: TransientEntityChange): Boolean

    abstract fun getParent(child: C): P?

    abstract fun getFieldName(child: C): String

    /** The parent's update event holding the child's field changes; null when the child has no parent. */
    fun handle(change: TransientEntityChange, childChanges: List<FieldChangeData>): EventData? {
        // The cast holds only if isApplicable admits changes of children of type C alone;
        // otherwise reading the child fails at runtime.
        @Suppress("UNCHECKED_CAST")
        val child = change.snapshotEntity.wrapper as C
        val parent = getParent(child) ?: return null
        val fieldName = getFieldName(child)
        // A scalar change stands for the single child of the field. A vector change keeps each
        // child apart, so several children of one field do not merge.
        val aggregation = if (isFieldScalar) {
            AggregationChangeData.scalar(fieldName, child, childChanges)
        } else {
            AggregationChangeData.vector(fieldName, child, childChanges)
        }
        // Always an UPDATE of the parent, even when the child itself was created or removed.
        return EventData(XdEventType.UPDATE, parent, listOf(aggregation))
    }
}
