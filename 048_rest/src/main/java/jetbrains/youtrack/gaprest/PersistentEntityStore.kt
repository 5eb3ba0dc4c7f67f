package jetbrains.youtrack.gaprest

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.entitystore.PersistentEntityStore
import jetbrains.youtrack.core.persistent.TrackerStore

/** The stored entities beneath the tracker's entity store. */
val persistentEntityStore: PersistentEntityStore get() = (TrackerStore.store as TransientEntityStoreImpl).persistentStore
