/*
 * Hooks sprint removal into the entity event multiplexer: start registers one listener for the
 * sprint entity type and stop removes that same instance. When a sprint is removed, the listener
 * runs before constraints are checked and passes the removed entity and its thread's session to
 * RemovedSyncBeforeConstraints.
 */
package jetbrains.youtrack.agile.persistence

import com.jetbrains.teamsys.dnq.database.TransientSessionImpl
import jetbrains.charisma.main.LocalScoped
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityAdapter
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy
import jetbrains.youtrack.api.application.AppLifecycleListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service
@LocalScoped
open class RemoveSprintListener : AppLifecycleListener {

    @Autowired
    lateinit var eventsMultiplexerProxy: EventsMultiplexerProxy
    val sprintsListener: EntityAdapter<Entity> = object : EntityAdapter<Entity>() {
        override fun removedSyncBeforeConstraints(removed: Entity) {
            // Both casts assume a transient entity and a TransientSessionImpl thread session;
            // anything else throws ClassCastException.
            val transientSession = (removed as TransientEntity).store.threadSession as TransientSessionImpl
            RemovedSyncBeforeConstraints(transientSession, removed).invoke()
        }
    }

    override fun start() {
        eventsMultiplexerProxy.addListener(XdSprint.entityType, sprintsListener)
    }

    override fun stop() {
        eventsMultiplexerProxy.removeListener(XdSprint.entityType, sprintsListener)
    }
}
