package jetbrains.jetpass.hub2hub.executors

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import java.io.File
import jetbrains.exodus.entitystore.PersistentEntityStores
import jetbrains.exodus.env.Environments
import jetbrains.jetpass.dnq.SpringStoreContainer

/** Runs the work in a session of the hub database unpacked in [folder] (an imported hub's), with the hub's entity types on it. */
class DatabaseJobExecutor(folder: File) : JobExecutor {
    /**
     * The environment opens here, at construction, so the folder must already hold the unpacked
     * database.
     */
    private val environment = Environments.newInstance(folder)
    private val store = TransientEntityStoreImpl().apply { persistentStore = PersistentEntityStores.newInstance(environment, STORE_NAME) }

    override fun <T> execute(action: () -> T): T = SpringStoreContainer.runWith(store) { store.transactional { action() } }

    /**
     * Call once, after the last execute. This undoes construction in reverse: store, then
     * persistent store, then environment.
     */
    fun close() {
        // Taken out of the registry of all stores before closing, so the registry keeps no closed
        // store.
        TransientEntityStoreImpl.allStores.remove(store)
        store.persistentStore.close()
        environment.close()
    }

    companion object {
        /** The name of the hub's store in its database folder. */
        const val STORE_NAME = "teamsysstore"
    }
}
