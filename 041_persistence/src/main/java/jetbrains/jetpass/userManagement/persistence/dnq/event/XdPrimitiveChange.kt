/*
 * Stores one scalar field change as a JPPrimitiveChange entity. The old and new values are kept as
 * untyped primitive properties and are turned into a PropertyChangeData descriptor on demand.
 * Their setters are private, so only the companion's factory can assign them.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.metadata.SimplePropertyMetaDataImpl
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import jetbrains.jetpass.userManagement.persistence.event.change.PropertyChangeData
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp

class XdPrimitiveChange(entity: Entity) : XdFieldChange(entity) {

    companion object : XdNaturalEntityType<XdPrimitiveChange>("JPPrimitiveChange", SpringStoreContainer) {
        private const val OLD_VALUE_FIELD_NAME = "oldValue"
        private const val NEW_VALUE_FIELD_NAME = "newValue"

        /**
         * Creates the entity and sets all four values inside the store's new block.
         */
        fun new(
            fieldName: String,
            oldValue: Comparable<*>?,
            newValue: Comparable<*>?,
            isHiddenFromLog: Boolean
        ): XdPrimitiveChange {
            return new {
                this.fieldName = fieldName
                this.oldValue = oldValue
                this.newValue = newValue
                this.isHiddenFromLog = isHiddenFromLog
            }
        }
    }

    /**
     * Read through PrimitiveAssociationSemantics as a Comparable with a null default, so a value
     * that was never set reads back as null.
     */
    var oldValue: Comparable<*>?
        get() = PrimitiveAssociationSemantics.get(entity, OLD_VALUE_FIELD_NAME, Comparable::class.java, null) as Comparable<*>?
        private set(value) {
            PrimitiveAssociationSemantics.set(entity, OLD_VALUE_FIELD_NAME, value)
        }
    var newValue: Comparable<*>?
        get() = PrimitiveAssociationSemantics.get(entity, NEW_VALUE_FIELD_NAME, Comparable::class.java, null) as Comparable<*>?
        private set(value) {
            PrimitiveAssociationSemantics.set(entity, NEW_VALUE_FIELD_NAME, value)
        }
    var isHiddenFromLog by xdBooleanProp()

    /**
     * Returns null when the entity metadata is missing, when fieldName has no property metadata,
     * or when that metadata is not SimplePropertyMetaDataImpl.
     */
    override fun getFieldType(): String? = (entityMetaData?.getPropertyMetaData(fieldName) as? SimplePropertyMetaDataImpl)?.primitiveTypeName

    /**
     * The field type is looked up each time the descriptor is built.
     */
    override fun getDescriptor(): FieldChangeData = PropertyChangeData(fieldName, getFieldType(), oldValue, newValue, isHiddenFromLog)
}
