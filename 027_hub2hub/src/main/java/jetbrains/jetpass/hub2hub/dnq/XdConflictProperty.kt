package jetbrains.jetpass.hub2hub.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.hub2hub.Property
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

/** A stored property of an entity in conflict, or a value chosen to replace one. */
class XdConflictProperty(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdConflictProperty>("JPConflictProperty", SpringStoreContainer) {
        private const val VALUE = "value"

        fun new(name: String, value: Comparable<*>?): XdConflictProperty = new {
            propertyName = name
            this.value = value
        }
    }

    var propertyName by xdRequiredStringProp()

    /** The value as the entity keeps it (a string, number, flag…). */
    var value: Comparable<*>?
        get() = entity.getProperty(VALUE)
        set(value) {
            // Null deletes the stored value rather than storing one, so reading it back gives
            // null.
            if (value == null) entity.deleteProperty(VALUE) else entity.setProperty(VALUE, value)
        }

    /**
     * A property without a value gives null, and restore leaves it out.
     */
    fun toProperty(): Property? = value?.let { Property(propertyName, it) }
}
