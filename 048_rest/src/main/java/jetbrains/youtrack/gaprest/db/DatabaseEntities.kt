package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.QueryEngine
import kotlin.reflect.KClass

/**
 * Stored entities shown as a collection of REST entities of [entityType]; the entities are those [iterable] gives.
 * Adding and removing are the kind's own.
 */
interface DatabaseEntities<T : DatabaseEntity> : MutableCollection<T> {
    val entityType: KClass<out T>

    val queryEngine: QueryEngine

    val iterable: Iterable<Entity>

    /**
     * Walks the whole iterable on every call.
     */
    override val size: Int get() = iterable.count()

    override fun isEmpty(): Boolean = iterable.none()

    /**
     * Compares stored entities, so two wrappers of the same entity count as the same element.
     */
    override fun contains(element: T): Boolean = element.entity in iterable

    override fun containsAll(elements: Collection<T>): Boolean = elements.all { contains(it) }

    /** The entities as they are now; removing through the iterator removes from the collection. */
    override fun iterator(): MutableIterator<T> {
        // All entities are wrapped up front, so removing while iterating does not change what is
        // left to iterate.
        val items = iterable.map { XodusDatabase.wrap(entityType.java, it) }.iterator()
        return object : MutableIterator<T> {
            var last: T? = null
            override fun hasNext() = items.hasNext()
            override fun next(): T = items.next().also { last = it }
            override fun remove() {
                // Throws when next was never called; a second call removes the same element again.
                remove(last ?: throw IllegalStateException())
            }
        }
    }

    /**
     * Every element is added even after one reports a change; true when any did.
     */
    override fun addAll(elements: Collection<T>): Boolean = elements.map { add(it) }.any { it }

    override fun removeAll(elements: Collection<T>): Boolean = elements.map { remove(it) }.any { it }

    /**
     * The copy made by toList lets removal run without disturbing the walk.
     */
    override fun retainAll(elements: Collection<T>): Boolean = toList().filter { it !in elements }.map { remove(it) }.any { it }
}
