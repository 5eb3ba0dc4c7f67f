package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.listener.removeListener

/** A listener that keeps boards in step with changes of entities of a type, while the boards are started. */
interface AgileEntityListener<T : XdEntity> : XdEntityListener<T> {
    val entityType: XdEntityType<T>

    /**
     * Registers only for entities of [entityType]; remove must pass the same instance to undo it.
     */
    fun add() {
        LegacyStoreContainer.store.eventsMultiplexer.addListener(entityType, this)
    }

    /**
     * Takes this listener off the store's events for [entityType], the type used by add.
     */
    fun remove() {
        LegacyStoreContainer.store.eventsMultiplexer.removeListener(entityType, this)
    }
}
