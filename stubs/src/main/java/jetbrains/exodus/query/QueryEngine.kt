// Stand-in for the entity store library's QueryEngine: runs query trees over the entities of a type
// (and its subtypes) as the current session sees them.
package jetbrains.exodus.query

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

class QueryEngine(val store: TransientEntityStore) {
    fun queryGetAll(entityType: String): TreeKeepingEntityIterable = query(null, entityType, GetAll())

    /** Entities of [instance] (all entities of the type when null) that match [tree]. */
    fun query(instance: Iterable<Entity>?, entityType: String, tree: NodeBase): TreeKeepingEntityIterable =
        TreeKeepingEntityIterable(instance, entityType, tree, this)

    fun toEntityIterable(iterable: Iterable<Entity>): EntityIterable = when (iterable) {
        is TreeKeepingEntityIterable -> iterable.instantiate()
        is EntityIterable -> iterable
        else -> EntityIterableBase { iterable.toList() }
    }

    internal fun run(instance: Iterable<Entity>?, entityType: String, tree: NodeBase): List<Entity> {
        val source = instance ?: (store.threadSession ?: throw IllegalStateException("There's no current session to query $entityType")).getAll(entityType)
        return source.filter { tree.matches(it) }
    }
}
