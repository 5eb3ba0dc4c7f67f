// Stand-in for the hub's environment over the entity store library: an environment that can be put into an
// import (migration) mode. While it is on, the hub's store denies ordinary writes; the data as it was when
// the migration started is kept as a restore point (the "high address") until the migration ends.
package jetbrains.exodus.env

import java.io.File

class HubEnvironment @JvmOverloads constructor(directory: File, config: EnvironmentConfig = EnvironmentConfig()) :
    EnvironmentImpl(directory, config) {

    @Volatile var isReadOnlyDuringImport = false
        private set
    private var highAddress: Map<jetbrains.exodus.entitystore.StoreState, Long>? = null

    @Synchronized fun startMigration() {
        highAddress = storeStates().associateWith { it.logPosition() }
        isReadOnlyDuringImport = true
    }

    /** Ends the migration; unless [clearHighAddress], the data written since it started is rolled back. */
    @Synchronized @JvmOverloads fun endMigration(clearHighAddress: Boolean = true) {
        isReadOnlyDuringImport = false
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
