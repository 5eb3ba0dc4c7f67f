package jetbrains.youtrack.core.persistent

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.store.container.StoreContainer

/**
 * The entity store that holds the tracker's entities; the tracker's start sets it before the first
 * request.
 */
object TrackerStore : StoreContainer {
    /**
     * Volatile, so request threads see the store that the start sets.
     */
    @Volatile
    private var current: TransientEntityStore? = null

    /**
     * Reading before the store is set throws. Setting it again replaces the store.
     */
    override var store: TransientEntityStore
        get() = current ?: throw IllegalStateException("The tracker's entity store is not open")
        set(value) {
            current = value
        }
}
