package jetbrains.jetpass.hub2hub

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.PersistentEntity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.session

/** The raw entity with this id in the store the thread works on (the local hub's or the imported one's). */
fun EntityId.toPersistentEntity(): PersistentEntity = SpringStoreContainer.store.session.persistentTransaction.getEntity(this)

/** The entity with this id in the session of the store the thread works on. */
fun EntityId.toTransientEntity(): TransientEntity = SpringStoreContainer.store.session.getEntity(this)
