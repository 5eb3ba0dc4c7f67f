// Stand-in for the entity store library's StoreContainer: tells an entity type which store holds its entities.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore
}
