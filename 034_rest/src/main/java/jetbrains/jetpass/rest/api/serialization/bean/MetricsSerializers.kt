/*
 * Registers three Spring beans, each pairing a metrics API interface with its JSON DTO class
 * through InheritedJSONSerializer. The database and memory serializers pass DTO setter references
 * to selectByDefault before being returned, while the metrics serializer gets no such calls.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.metrics.Database
import jetbrains.jetpass.api.metrics.Memory
import jetbrains.jetpass.api.metrics.Metrics
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.dto.DatabaseJSON
import jetbrains.jetpass.rest.dto.MemoryJSON
import jetbrains.jetpass.rest.dto.MetricsJSON
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class MetricsSerializers {
    @Bean
    open fun metricsSerializer(): InheritedJSONSerializer<Metrics, MetricsJSON> {
        return InheritedJSONSerializer(Metrics::class.java, MetricsJSON::class.java)
    }

    @Bean
    open fun databaseSerializer(): InheritedJSONSerializer<Database, DatabaseJSON> {
        return InheritedJSONSerializer(Database::class.java, DatabaseJSON::class.java).apply {
            // apply runs these calls on the new serializer and returns that same instance, so
            // every selectByDefault call happens before Spring receives the bean.
            selectByDefault(DatabaseJSON::setBackgroundThreadsCount)
            selectByDefault(DatabaseJSON::setBlobsSize)
            selectByDefault(DatabaseJSON::setDataSize)
            selectByDefault(DatabaseJSON::setEntityIterableCacheHitRate)
            selectByDefault(DatabaseJSON::setEntityIterableCacheSize)
            selectByDefault(DatabaseJSON::setLocation)
            selectByDefault(DatabaseJSON::setPendingJobsCount)
            selectByDefault(DatabaseJSON::setTextIndexSize)
            selectByDefault(DatabaseJSON::setTransactionsCount)
            selectByDefault(DatabaseJSON::setTransactionsPerSecond)
        }
    }

    @Bean
    open fun memorySerializer(): InheritedJSONSerializer<Memory, MemoryJSON> {
        return InheritedJSONSerializer(Memory::class.java, MemoryJSON::class.java).apply {
            selectByDefault(MemoryJSON::setAllocated)
            selectByDefault(MemoryJSON::setAvailable)
            selectByDefault(MemoryJSON::setUsed)
        }
    }
}
