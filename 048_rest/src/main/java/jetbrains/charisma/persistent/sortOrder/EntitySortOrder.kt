package jetbrains.charisma.persistent.sortOrder

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.getTypeId
import jetbrains.gap.resource.metadata.DelegateProvider

/**
 * The manual order of some items (such as the swimlanes of a board) as the REST API shows it; this one has no items.
 * Its kinds give the items and take a new order in updateFrom.
 */
open class EntitySortOrder<T : Entity> : DelegateProvider<EntitySortOrder<T>>() {
    /**
     * The id is the type id of the kind, so two orders of one kind share an id.
     */
    override val id: String get() = getTypeId(javaClass)

    /**
     * Empty here; kinds that have items override this.
     */
    open val orderedItems: List<T> get() = emptyList()
}
