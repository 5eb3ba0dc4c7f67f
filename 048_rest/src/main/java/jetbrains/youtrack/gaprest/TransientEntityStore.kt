package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.persistent.TrackerStore

/** The tracker's entity store, that the API's entities are kept in. */
val transientEntityStore: TransientEntityStore get() = TrackerStore.store
