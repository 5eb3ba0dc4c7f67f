package jetbrains.youtrack.core.persistent.order

import java.util.SortedMap
import java.util.TreeMap
import jetbrains.youtrack.core.persistent.EntityContainer

/**
 * Containers in the manual order of a sort order: those whose entities it orders come first, by their places in it,
 * then the others as they were added.
 */
class OrderedEntityContainers<T : EntityContainer<*>>(order: List<Long>) : AbstractCollection<T>() {
    /**
     * Maps an id to its index. If an id repeats in the order, its last index wins.
     */
    private val places: Map<Long, Int> = order.withIndex().associate { it.value to it.index }
    private val others = ArrayList<T>()

    /** The ordered containers by their places in the sort order; null at a place that no added container takes. */
    val manuallySortedItems: SortedMap<Int, T?> = TreeMap<Int, T?>().apply { order.indices.forEach { put(it, null) } }

    fun add(item: T) {
        val place = places[item.entityLocalId]
        // A second container with the same ordered id replaces the first. Unordered containers are
        // all kept.
        if (place != null) manuallySortedItems[place] = item else others.add(item)
    }

    /**
     * Places that no container took are not counted.
     */
    override val size: Int get() = manuallySortedItems.values.count { it != null } + others.size

    /**
     * With order [5,3], adding containers for 3, 7 and 5 iterates 5, 3, 7.
     */
    override fun iterator(): Iterator<T> = (manuallySortedItems.values.filterNotNull() + others).iterator()
}

/** An empty collection of containers kept in this manual order. */
fun <T : EntityContainer<*>> XdSortOrder.orderedEntityContainers(): OrderedEntityContainers<T> = OrderedEntityContainers(sortOrder)
