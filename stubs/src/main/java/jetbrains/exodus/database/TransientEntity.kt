// Stand-in for the entity store library's TransientEntity: an entity seen through the current session,
// which tracks what the session changed in it.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentEntity

interface TransientEntity : Entity {
    val store: TransientEntityStore
    val persistentEntity: PersistentEntity
    val isNew: Boolean
    val isRemoved: Boolean
    val isReadonly: Boolean

    fun hasChanges(): Boolean
    fun hasChanges(property: String): Boolean
    /** The value of a property as last flushed. */
    fun getPropertyOldValue(property: String): Comparable<*>?
    fun getAddedLinks(name: String): EntityIterable
    fun getRemovedLinks(name: String): EntityIterable
}
