// Stand-in for the entity store library's XdNaturalEntityType: an entity type named by the caller, or after
// its class without the "Xd" prefix.
package kotlinx.dnq

import kotlinx.dnq.store.container.StoreContainer

abstract class XdNaturalEntityType<out T : XdEntity>(
    entityTypeName: String? = null,
    storeContainer: StoreContainer
) : XdEntityType<T>(storeContainer) {
    constructor(storeContainer: StoreContainer) : this(null, storeContainer)

    override val entityType: String = entityTypeName ?: javaClass.enclosingClass.simpleName.removePrefix("Xd")
}
