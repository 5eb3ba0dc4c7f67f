package jetbrains.youtrack.core.persistent.order

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/** A manual order of items named by their local ids, kept as one stored list. */
open class XdSortOrder(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdSortOrder>("SortOrder", LegacyStoreContainer)

    /**
     * Stored as comma-joined ids such as "5,3,9".
     */
    private var orderText by xdStringProp(dbName = "order")

    /** The ids in their manual order. */
    var sortOrder: List<Long>
        get() = orderText?.split(',')?.filter { it.isNotEmpty() }?.map { it.toLong() } ?: emptyList()
        set(value) {
            // An empty list is stored as "", which reads back as an empty list.
            orderText = value.joinToString(",")
        }

    fun addToHead(id: Long) {
        // With [3,5,7], addToHead(5) gives [5,3,7].
        sortOrder = listOf(id) + (sortOrder - id)
    }

    fun removeFromOrder(id: Long) {
        // Skips the write when the id is absent.
        if (id in sortOrder) sortOrder = sortOrder - id
    }

    fun copyOrderFrom(that: XdSortOrder) {
        sortOrder = that.sortOrder
    }

    /**
     * Puts [id] right after [prevId] (first when null). Items of [reference] (all items in their natural order) that
     * come before the new place and are not ordered yet get ordered first, so that they keep their places; with
     * [keepOthers] false the ids no longer in [reference] are dropped.
     */
    fun move(id: Long, prevId: Long?, reference: Iterable<Long>, keepOthers: Boolean = true) {
        val all = reference.toList()
        // With keepOthers false, ids missing from reference are dropped before the move.
        val order = sortOrder.filter { keepOthers || it in all }.toMutableList()
        order.remove(id)
        if (prevId == null) {
            order.add(0, id)
        } else {
            // With order [9] and reference [1,2,3,4], move(4, 2) orders 1 and 2 first, giving
            // [9,1,2,4].
            if (prevId !in order) {
                // the items up to prevId in the natural order keep their places
                val before = all.takeWhile { it != prevId }.filter { it !in order && it != id } + prevId
                order.addAll(before)
            }
            // prevId is in order here, either already or from the step above.
            order.add(order.indexOf(prevId) + 1, id)
        }
        sortOrder = order
    }
}
