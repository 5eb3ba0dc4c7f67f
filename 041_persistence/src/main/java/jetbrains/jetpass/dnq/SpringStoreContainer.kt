package jetbrains.jetpass.dnq

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.jetpass.spring.SpringUtils
import kotlinx.dnq.store.container.StoreContainer

/**
 * The store of the hub's entity types: the one the thread runs with (an imported hub's database),
 * else the one set here, else the "transientEntityStore" bean, else the first store opened in this program.
 */
object SpringStoreContainer : StoreContainer {
    /**
     * init sets this on one thread, and any thread reads it.
     */
    @Volatile
    private var explicitStore: TransientEntityStore? = null
    private val threadStore = ThreadLocal<TransientEntityStore?>()

    /** Runs the body with the hub's entity types on [store]. */
    fun <T> runWith(store: TransientEntityStore, body: () -> T): T {
        // The previous store is put back even when the body throws, so nested runWith calls unwind
        // in order.
        val previous = threadStore.get()
        threadStore.set(store)
        try {
            return body()
        } finally {
            threadStore.set(previous)
        }
    }

    fun init(store: TransientEntityStore?) {
        explicitStore = store
    }

    /**
     * The thread's store comes first, so code inside runWith never reaches the shared store.
     */
    override val store: TransientEntityStore
        get() = threadStore.get()
            ?: explicitStore
            ?: SpringUtils.resolveBean(TransientEntityStore::class.java, null, false)
            ?: TransientEntityStoreImpl.allStores.firstOrNull()
            ?: throw IllegalStateException("No entity store is set up")
}
