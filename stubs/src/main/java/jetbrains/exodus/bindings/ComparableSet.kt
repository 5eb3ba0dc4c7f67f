// Stand-in for the entity store library's ComparableSet: a sorted set stored as one property value.
package jetbrains.exodus.bindings

import java.util.TreeSet

/**
 * Unlike the library's ComparableSet, this stub keeps no dirty flag, so addItem and removeItem
 * mark nothing.
 */
class ComparableSet<T : Comparable<T>>(items: Iterable<T> = emptyList()) : Comparable<ComparableSet<T>>, Iterable<T> {
    private val set = TreeSet<T>().apply { items.forEach { add(it) } }

    val isEmpty: Boolean get() = set.isEmpty()
    fun size() = set.size
    fun containsItem(item: T) = item in set
    fun addItem(item: T) = set.add(item)
    fun removeItem(item: T) = set.remove(item)
    override fun iterator(): Iterator<T> = set.iterator()

    override fun compareTo(other: ComparableSet<T>): Int {
        val a = set.iterator()
        val b = other.set.iterator()
        while (a.hasNext() && b.hasNext()) {
            val c = a.next().compareTo(b.next())
            if (c != 0) return c
        }
        return if (a.hasNext()) 1 else if (b.hasNext()) -1 else 0
    }

    override fun equals(other: Any?) = other is ComparableSet<*> && set == other.set
    override fun hashCode() = set.hashCode()
    override fun toString() = set.toString()
}
