package jetbrains.jetpass.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import java.util.concurrent.Callable
import java.util.concurrent.Executors

private val newSessionExecutor = Executors.newCachedThreadPool { r -> Thread(r, "new-session").apply { isDaemon = true } }

/**
 * Runs [block] in the thread's session, or in a new one that is committed after it. With
 * [isNew], the block gets a session of its own even when the thread already has one: it runs on
 * another thread and its changes are committed before this call returns.
 */
fun <T> legacyTransactional(
    readonly: Boolean = false,
    isNew: Boolean = false,
    store: TransientEntityStore = SpringStoreContainer.store,
    block: (TransientStoreSession) -> T
): T {
    if (isNew && store.threadSession != null) {
        // The other thread has the store for the hub's entity types too (an imported hub's, in runWith).
        val future = newSessionExecutor.submit(Callable { SpringStoreContainer.runWith(store) { store.transactional(readonly, block) } })
        try {
            return future.get()
        } catch (e: java.util.concurrent.ExecutionException) {
            throw e.cause ?: e
        }
    }
    return store.transactional(readonly, block)
}
