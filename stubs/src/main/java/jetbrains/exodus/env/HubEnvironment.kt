// Stand-in for the hub's environment over the entity store library: an environment that can be put into an
// import (migration) mode. While it is on, the hub's store denies ordinary writes; the data as it was when
// the migration started is kept as a restore point (the "high address") until the migration ends. The import's
// own writes (run through [importWrites]) pass.
package jetbrains.exodus.env

import java.io.File

class HubEnvironment @JvmOverloads constructor(directory: File, config: EnvironmentConfig = EnvironmentConfig()) :
    EnvironmentImpl(directory, config) {

    @Volatile private var migrating = false
    private val importing = ThreadLocal.withInitial { false }

    /** Whether writes of this thread are refused: a migration runs and the thread is not the import's. */
    val isReadOnlyDuringImport: Boolean get() = migrating && !importing.get()

    /** Whether this thread runs the import's own writes. */
    val isImportWrites: Boolean get() = importing.get()

    /** Runs the import's own writes, which the migration lets pass. */
    fun <T> importWrites(body: () -> T): T {
        val previous = importing.get()
        importing.set(true)
        try {
            return body()
        } finally {
            importing.set(previous)
        }
    }
    private var highAddress: Map<jetbrains.exodus.entitystore.StoreState, Long>? = null

    @Synchronized fun startMigration() {
        highAddress = storeStates().associateWith { it.logPosition() }
        migrating = true
    }

    /** Ends the migration; unless [clearHighAddress], the data written since it started is rolled back. */
    @Synchronized @JvmOverloads fun endMigration(clearHighAddress: Boolean = true) {
        migrating = false
        val restorePoint = highAddress
        if (!clearHighAddress && restorePoint != null) restorePoint.forEach { (state, position) -> state.rollbackTo(position) }
        highAddress = null
    }

    companion object {
        /** Forgets the restore point, so the data written during the migration stays. */
        @JvmStatic
        fun clearHighAddress(env: Environment) {
            if (env is HubEnvironment) synchronized(env) { env.highAddress = null }
        }
    }
}
