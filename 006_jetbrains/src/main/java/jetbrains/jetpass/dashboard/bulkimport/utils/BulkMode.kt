package jetbrains.jetpass.dashboard.bulkimport.utils

import jetbrains.exodus.entitystore.PersistentEntityStore

/** Runs a bulk change of the store with its database's garbage collection held back until it is done. */
fun <T> PersistentEntityStore.executeInBulkMode(block: () -> T): T {
    environment.suspendGC()
    try {
        return block()
    } finally {
        // Resumed in finally, so a block that throws does not leave garbage collection suspended.
        environment.resumeGC()
    }
}
