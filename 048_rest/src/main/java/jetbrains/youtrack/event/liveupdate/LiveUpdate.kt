package jetbrains.youtrack.event.liveupdate

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.EntityId
import mu.KotlinLogging

/** The log of the live updates sent to browsers. */
val liveUpdateLog = KotlinLogging.logger("jetbrains.youtrack.event.liveupdate")

/** The entity of the id in the store's session of this thread. */
fun EntityId.toTransientEntity(store: TransientEntityStore): TransientEntity =
        (store.threadSession ?: throw IllegalStateException("No session")).getEntity(this)
