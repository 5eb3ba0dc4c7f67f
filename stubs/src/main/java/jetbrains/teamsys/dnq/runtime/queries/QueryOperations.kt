// Stand-in for the entity store library's QueryOperations: query helpers for untyped entity iterables.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.NodeBase
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

object QueryOperations {
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> empty(entityType: String): Iterable<T> = EntityIterableBase.EMPTY as Iterable<T>

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> query(source: Iterable<T>?, entityType: String, tree: NodeBase): Iterable<T> =
        DnqUtils.getTransientStore().queryEngine.query(source as Iterable<Entity>?, entityType, tree) as Iterable<T>

    @JvmStatic
    fun <T : Entity> concat(left: Iterable<T>?, right: Iterable<T>?): Iterable<T> =
        (left ?: emptyList()).toList() + (right ?: emptyList())

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Entity> singleton(entity: T?): Iterable<T> = if (entity == null) EntityIterableBase.EMPTY as Iterable<T> else listOf(entity)

    @JvmStatic fun isEmpty(iterable: Iterable<*>?): Boolean = iterable == null || !iterable.iterator().hasNext()
    @JvmStatic fun <T> getFirst(iterable: Iterable<T>?): T? = iterable?.firstOrNull()
    @JvmStatic fun getSize(iterable: Iterable<*>?): Int = count(iterable)
    @JvmStatic fun count(iterable: Iterable<*>?): Int = when (iterable) {
        null -> 0
        is EntityIterable -> iterable.size().toInt()
        is Collection<*> -> iterable.size
        else -> iterable.count()
    }
    /**
     * Both give the exact count here, walking the iterable when it is neither an entity iterable
     * nor a collection; Xodus's own rough size and rough count of an entity iterable may be
     * estimates, and its rough count is -1 when no count is cached.
     */
    @JvmStatic fun roughSize(iterable: Iterable<*>?): Int = count(iterable)
    @JvmStatic fun roughCount(iterable: Iterable<*>?): Int = count(iterable)
}
