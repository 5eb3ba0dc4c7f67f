// Stand-in for the entity store library's TransientEntityStoreImpl: opens sessions over a persistent store,
// keeps the model's metadata and the flush listeners.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.database.*
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.metadata.ModelMetaData
import java.util.concurrent.CopyOnWriteArrayList

open class TransientEntityStoreImpl : TransientEntityStore {
    private var persistentStoreValue: PersistentEntityStore? = null
    override var persistentStore: PersistentEntityStore
        get() = persistentStoreValue ?: throw IllegalStateException("The persistent store is not set")
        set(value) { persistentStoreValue = value }

    private var modelMetaDataValue: ModelMetaData? = null
    /** The model's metadata; by default the one the typed entity model registered. */
    override var modelMetaData: ModelMetaData?
        get() = modelMetaDataValue ?: defaultModel?.metaData
        set(value) { modelMetaDataValue = value }

    override val queryEngine = QueryEngine(this)
    override val eventsMultiplexer = EventsMultiplexer(this)
    private val listeners = CopyOnWriteArrayList<Pair<TransientStoreSessionListener, Int>>()
    private val sessions = ThreadLocal<TransientSessionImpl?>()

    init {
        addListener(eventsMultiplexer, 0)
        allStores.add(this)
    }

    override val threadSession: TransientSessionImpl? get() = sessions.get()?.takeIf { it.isOpened }
    val threadSessionOrThrow: TransientSessionImpl
        get() = threadSession ?: throw IllegalStateException("There's no current session to work with entities")

    override fun beginSession(): TransientStoreSession = begin(false)
    override fun beginReadonlySession(): TransientStoreSession = begin(true)

    private fun begin(readonly: Boolean): TransientSessionImpl {
        if (threadSession != null) throw IllegalStateException("Another session is already open on this thread")
        return TransientSessionImpl(this, readonly).also { sessions.set(it); threadSessions.get().add(it) }
    }

    internal fun sessionClosed(session: TransientSessionImpl) {
        if (sessions.get() === session) sessions.remove()
        threadSessions.get().remove(session)
    }

    override fun <T> transactional(readonly: Boolean, block: (TransientStoreSession) -> T): T {
        threadSession?.let { return block(it) }
        val session = if (readonly) beginReadonlySession() else beginSession()
        try {
            return block(session).also { if (session.isOpened) session.commit() }
        } finally {
            if (session.isOpened) session.abort()
        }
    }

    override fun addListener(listener: TransientStoreSessionListener) = addListener(listener, 0)

    @Synchronized
    override fun addListener(listener: TransientStoreSessionListener, priority: Int) {
        val index = listeners.indexOfFirst { it.second > priority }.let { if (it < 0) listeners.size else it }
        listeners.add(index, listener to priority)
    }

    @Synchronized
    override fun removeListener(listener: TransientStoreSessionListener) {
        listeners.removeIf { it.first === listener }
    }

    internal fun forEachListener(action: (TransientStoreSessionListener) -> Unit) = listeners.forEach { action(it.first) }

    /** What the typed entity model adds to the store: its metadata and the hooks of its entity classes. */
    interface EntityModel {
        val metaData: ModelMetaData?
        fun beforeFlush(entity: TransientEntity)
        fun destructor(entity: TransientEntity)
    }

    companion object {
        @JvmStatic
        @Volatile
        var defaultModel: EntityModel? = null

        /** Stores in the order they were made; the first is the program's main store. */
        val allStores = CopyOnWriteArrayList<TransientEntityStoreImpl>()
        private val threadSessions = ThreadLocal.withInitial { ArrayList<TransientSessionImpl>() }

        /** The session opened last on this thread, of whatever store. */
        val currentThreadSession: TransientSessionImpl? get() = threadSessions.get().lastOrNull { it.isOpened }
    }
}
