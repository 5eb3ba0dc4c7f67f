// Stand-in for the web runtime's EventsMultiplexerProxy: adds and removes entity listeners on the events
// multiplexer of the program's entity store.
package jetbrains.mps.webr.runtime.listeners

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.IEntityListener
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.database.TransientEntityStore

open class EventsMultiplexerProxy @JvmOverloads constructor(private val store: TransientEntityStore? = null) : IEventsMultiplexer {
    private val multiplexer: IEventsMultiplexer
        get() = (store ?: TransientEntityStoreImpl.allStores.firstOrNull() ?: throw IllegalStateException("No entity store is open")).eventsMultiplexer

    override fun addListener(entityType: String, listener: IEntityListener<*>) = multiplexer.addListener(entityType, listener)

    override fun removeListener(entityType: String, listener: IEntityListener<*>) = multiplexer.removeListener(entityType, listener)
}
