package jetbrains.jetpass.userManagement.persistence.text.processor

import jetbrains.exodus.entitystore.Entity

/** A property whose value goes into the text index, split into tokens. */
interface IndexProperty {
    /** The stored name of the property; a change of it updates the index. */
    val propertyName: String

    /** The tokens of the entity's value. */
    fun getValue(entity: Entity): Set<String>
}
