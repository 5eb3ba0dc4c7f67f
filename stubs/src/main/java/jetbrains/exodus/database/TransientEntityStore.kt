// Stand-in for the entity store library's TransientEntityStore: the store that sessions and typed entities work on.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.exodus.query.QueryEngine
import jetbrains.exodus.query.metadata.ModelMetaData

interface TransientEntityStore {
    val persistentStore: PersistentEntityStore
    val modelMetaData: ModelMetaData?
    val queryEngine: QueryEngine
    val threadSession: TransientStoreSession?
    val eventsMultiplexer: IEventsMultiplexer

    fun beginSession(): TransientStoreSession
    fun beginReadonlySession(): TransientStoreSession

    /** Runs [block] in the thread's session, or in a new one that is committed after it (aborted on error). */
    fun <T> transactional(readonly: Boolean = false, block: (TransientStoreSession) -> T): T

    fun addListener(listener: TransientStoreSessionListener)
    /** Listeners run in ascending [priority]. */
    fun addListener(listener: TransientStoreSessionListener, priority: Int)
    fun removeListener(listener: TransientStoreSessionListener)
}
