// Stand-in for the entity store library's EntityFromLinksIterable: the targets of one link of an entity, as a
// transaction sees them (the link given by its id, see PersistentEntityStoreImpl.getLinkId).
package jetbrains.exodus.entitystore.iterate

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.exodus.entitystore.PersistentStoreTransaction

class EntityFromLinksIterable(txn: PersistentStoreTransaction, entityId: EntityId, linkId: Int) : EntityIterableBase({
    val name = txn.store.getLinkName(linkId)
    val targets = name?.let { txn.data(entityId)?.links?.get(it) } ?: emptySet()
    targets.filter { txn.data(it) != null }.map<_, Entity> { PersistentEntity(txn.store, it) }
})
