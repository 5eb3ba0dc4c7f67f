package jetbrains.charisma.persistent.queries

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.query.TreeKeepingEntityIterable

/** The entities as the store gives them: a query kept as its tree is run first. */
fun Iterable<Entity>.getAsEntityIterable(): Iterable<Entity> = if (this is TreeKeepingEntityIterable) instantiate() else this

/** The entity of the id in the session. */
fun toTransientEntity(id: EntityId, session: TransientStoreSession): TransientEntity = session.getEntity(id)
