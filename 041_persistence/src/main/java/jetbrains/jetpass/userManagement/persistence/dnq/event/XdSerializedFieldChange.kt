/*
 * Stores a field change as Java serialization, Base64 encoded into a blob string, and rebuilds it
 * on each read.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredBlobStringProp
import org.apache.commons.lang3.SerializationUtils
import java.io.Serializable
import java.util.Base64

/** A field change kept as its serialized descriptor. */
class XdSerializedFieldChange(entity: Entity) : XdFieldChange(entity) {
    companion object : XdNaturalEntityType<XdSerializedFieldChange>("JPSerializedFieldChange", SpringStoreContainer) {
        fun new(change: FieldChangeData): XdSerializedFieldChange = new {
            fieldName = change.fieldName
            // A change that is not Serializable fails here with ClassCastException.
            serialized = Base64.getEncoder().encodeToString(SerializationUtils.serialize(change as Serializable))
        }
    }

    private var serialized by xdRequiredBlobStringProp()

    /**
     * Each call returns a fresh object; edits to it are not stored.
     */
    override fun getDescriptor(): FieldChangeData = SerializationUtils.deserialize(Base64.getDecoder().decode(serialized))

    /**
     * Deserializes the whole descriptor on every call just to read its field type.
     */
    override fun getFieldType(): String? = getDescriptor().fieldType
}
