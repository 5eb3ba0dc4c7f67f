/*
 * Base of stored field changes; each one hangs either off an event or off an aggregation change,
 * and subclasses supply getDescriptor and may override getFieldType.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.EntityMetaData
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/** The change of one field in an event, or in an aggregation change. */
abstract class XdFieldChange(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldChange>("JPFieldChange", SpringStoreContainer)

    var fieldName by xdRequiredStringProp()
    val event: XdEvent? by XdFieldChangeEventLinkProvider(XdFieldChangeEventProperty, "event")()
    val parentChange: XdAggregationChange? by XdFieldChangeAggregationLinkProvider(XdFieldChangeParentChangeProperty, "parentChange")()

    /** The metadata of the changed entity's type, found through the event. */
    protected val entityMetaData: EntityMetaData?
        get() {
            /**
             * Walks up parentChange to the topmost change, which is the one holding the event: a
             * change inside one aggregation goes child, then aggregation, then the aggregation's
             * event. Null when that top change has no event.
             */
            val targetType = generateSequence(this) { it.parentChange }.last().event?.targetType ?: return null
            /**
             * Also null when the store has no model metadata.
             */
            return SpringStoreContainer.store.modelMetaData?.getEntityMetaData(targetType)
        }

    open fun getFieldType(): String? = null

    abstract fun getDescriptor(): FieldChangeData
}
