package jetbrains.youtrack.core.legacy

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.store.container.StoreContainer

/** The store of the entity types written before the tracker had its own container: the tracker's store. */
object LegacyStoreContainer : StoreContainer {
    /**
     * Reads TrackerStore on every access, so it throws until that store is set.
     */
    override val store: TransientEntityStore get() = TrackerStore.store
}
