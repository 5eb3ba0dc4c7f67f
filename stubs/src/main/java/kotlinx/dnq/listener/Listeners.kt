// Stand-in for the entity store library's listener helpers: typed listeners on the events multiplexer.
@file:JvmName("Listeners")
package kotlinx.dnq.listener

import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/** The listener as an untyped one; listeners made from the same typed listener are equal. */
fun <T : XdEntity> XdEntityListener<T>.asLegacyListener(): IEntityListener<Entity> = LegacyListener(this)

private data class LegacyListener<T : XdEntity>(val listener: XdEntityListener<T>) : IEntityListener<Entity> {
    override fun addedSyncBeforeConstraints(added: Entity) = listener.addedSyncBeforeConstraints(added.toXd())
    override fun addedSync(added: Entity) = listener.addedSync(added.toXd())
    override fun addedAsync(added: Entity) = listener.addedAsync(added.toXd())
    override fun updatedSyncBeforeConstraints(old: Entity, current: Entity) = listener.updatedSyncBeforeConstraints(old.toXd(), current.toXd())
    override fun updatedSync(old: Entity, current: Entity) = listener.updatedSync(old.toXd(), current.toXd())
    override fun updatedAsync(old: Entity, current: Entity) = listener.updatedAsync(old.toXd(), current.toXd())
    override fun removedSyncBeforeConstraints(removed: Entity) = listener.removedSyncBeforeConstraints(removed.toXd())
    override fun removedSync(removed: Entity) = listener.removedSync(removed.toXd())
    override fun removedAsync(removed: Entity) = listener.removedAsync(removed.toXd())
}

fun <T : XdEntity> IEventsMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) =
    addListener(entityType.entityType, listener.asLegacyListener())

fun <T : XdEntity> IEventsMultiplexer.removeListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) =
    removeListener(entityType.entityType, listener.asLegacyListener())
