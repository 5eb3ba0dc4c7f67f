// Stand-in for the entity store library's TransientStoreSession: a unit of work over a store, bound to a thread.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.PersistentStoreTransaction

interface TransientStoreSession {
    val store: TransientEntityStore
    val isOpened: Boolean
    val isReadonly: Boolean
    val persistentTransaction: PersistentStoreTransaction

    fun newEntity(entityType: String): TransientEntity
    /** The session's view of an entity of this store (a persistent one, or one seen by another session). */
    fun newEntity(entity: Entity): TransientEntity
    fun getEntity(id: EntityId): TransientEntity
    /** Live entities of the type and its subtypes. */
    fun getAll(entityType: String): EntityIterable
    fun hasChanges(): Boolean
    /** Runs [hook] before the first write of the session; it may refuse the write by throwing. */
    fun setUpgradeHook(hook: Runnable?)

    fun flush()
    /** Drops the changes made since the last flush. */
    fun revert()
    fun commit()
    fun abort()
}
