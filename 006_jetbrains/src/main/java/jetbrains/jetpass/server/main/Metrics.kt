package jetbrains.jetpass.server.main

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.Environment
import jetbrains.jetpass.api.metrics.Database
import jetbrains.jetpass.api.metrics.Memory

/** The JVM's memory, read when asked. */
class MemoryMetrics(private val runtime: Runtime) : Memory {
    /**
     * Read on each access: the heap in use now, total minus free, in bytes.
     */
    val used: Long get() = runtime.totalMemory() - runtime.freeMemory()
    val max: Long get() = runtime.maxMemory()
}

/** The hub's database: its location, read when asked. */
class DatabaseMetrics(private val store: PersistentEntityStoreImpl, private val environment: Environment) : Database {
    /**
     * Read from the environment on each access.
     */
    val location: String get() = environment.location
    val name: String get() = store.name
}
