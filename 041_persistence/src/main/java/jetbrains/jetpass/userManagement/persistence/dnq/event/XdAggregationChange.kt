/*
 * Field change that groups the field changes of a child entity: new fills fieldName and
 * childChanges, and getDescriptor turns the whole tree into one AggregationChangeData.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.AggregationChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdStringProp

/** Changes of a child entity seen as the change of one field of its parent. */
class XdAggregationChange(entity: Entity) : XdFieldChange(entity) {
    companion object : XdNaturalEntityType<XdAggregationChange>("JPAggregationChange", SpringStoreContainer) {
        fun new(fieldName: String, children: List<XdFieldChange>): XdAggregationChange = new {
            this.fieldName = fieldName
            children.forEach { childChanges.add(it) }
        }
    }

    /**
     * new sets neither targetID nor targetType, so both stay null until set elsewhere.
     */
    var targetID by xdStringProp()
    var targetType by xdStringProp()
    /**
     * The other end is each child's parentChange, which XdFieldChange uses to walk up to the
     * event.
     */
    val childChanges: XdMutableQuery<XdFieldChange> by XdAggregationChangeChildrenLinkProvider(XdFieldChange::parentChange, "childChanges")()

    override fun getFieldType(): String? = targetType

    /**
     * Recursive: a child that is itself an aggregation change contributes its own nested
     * descriptor.
     */
    override fun getDescriptor(): FieldChangeData =
        AggregationChangeData(fieldName, targetID, targetType, childChanges.asSequence().map { it.getDescriptor() }.toList())
}
