/*
 * Supplies metrics: memory figures from one MemoryMetrics shared by every instance, database
 * figures over the injected entity store and environment, and the log folder path.
 */
package jetbrains.jetpass.server.main

import javax.inject.Inject

import jetbrains.exodus.entitystore.PersistentEntityStoreImpl
import jetbrains.exodus.env.Environment
import jetbrains.hub.server.maintenance.logging.Log4j2Factory
import jetbrains.jetpass.api.metrics.Memory

import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

@Scope("local")
@Component("metricsFactory")
class MetricsFactory @Inject constructor(
        database: PersistentEntityStoreImpl,
        persistentDatabaseEnvironment: Environment
) :
        jetbrains.jetpass.dao.dnq.api.metrics.MetricsFactory {
    companion object {
        /**
         * Built once when the companion loads, so every instance reports the same runtime.
         */
        private val MEMORY_METRICS = MemoryMetrics(Runtime.getRuntime())
    }

    override val memoryMetrics: Memory
        get() = MEMORY_METRICS

    /**
     * Built once at construction and then reused on each read.
     */
    override val databaseMetrics = DatabaseMetrics(database, persistentDatabaseEnvironment)

    override val logsFolder: String
        get() = Log4j2Factory.LOG_FOLDER
}
