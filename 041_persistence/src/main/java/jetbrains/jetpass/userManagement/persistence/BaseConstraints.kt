package jetbrains.jetpass.userManagement.persistence

import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.asLegacyListener

/**
 * Base of the beans that check changes before the constraints: each subscribes its typed
 * listeners to the entity types it guards, through the events multiplexer.
 */
abstract class BaseConstraints(private val eventsMultiplexerProxy: EventsMultiplexerProxy) {
    protected fun <T : XdEntity> XdEntityType<T>.subscribe(listener: XdEntityListener<T>) {
        // Subscribes by the type's store entity type; unsubscribe needs the same listener to
        // remove what this added.
        eventsMultiplexerProxy.addListener(entityType, listener.asLegacyListener())
    }

    protected fun <T : XdEntity> XdEntityType<T>.unsubscribe(listener: XdEntityListener<T>) {
        eventsMultiplexerProxy.removeListener(entityType, listener.asLegacyListener())
    }
}
