// Stand-in for the entity store library's TransientChangesTracker: what a session knows besides its changes,
// here the snapshot of the data as last flushed.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.PersistentStoreTransaction

class TransientChangesTracker(val snapshot: PersistentStoreTransaction)
