// Stand-in for the entity store library's TreeKeepingEntityIterable: a query kept as its tree until it is run.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase

class TreeKeepingEntityIterable(
    val instance: Iterable<Entity>?,
    val entityType: String,
    val tree: NodeBase,
    private val queryEngine: QueryEngine
) : EntityIterableBase({ queryEngine.run(instance, entityType, tree) }) {
    private var instantiated: EntityIterableBase? = null

    /** Runs the query; the result is read anew on each iteration. */
    fun instantiate(): EntityIterableBase = instantiated ?: (this as EntityIterableBase).also { instantiated = it }
    fun getInstance(): EntityIterableBase? = instantiated
}
