// Stand-in for the entity store library's PersistentEntityStore: a named store of entities in an environment.
package jetbrains.exodus.entitystore

import jetbrains.exodus.env.Environment

interface PersistentEntityStore {
    val name: String
    val location: String
    val environment: Environment
    val config: PersistentEntityStoreConfig
    val currentTransaction: PersistentStoreTransaction?
    val asyncProcessor: AsyncProcessor

    fun beginTransaction(): PersistentStoreTransaction
    fun beginReadonlyTransaction(): PersistentStoreTransaction
    fun <T> computeInTransaction(computable: StoreTransactionalComputable<T>): T
    fun <T> computeInReadonlyTransaction(computable: StoreTransactionalComputable<T>): T
    fun getEntityType(txn: PersistentStoreTransaction, entityTypeId: Int): String
    fun getEntityTypeId(entityType: String): Int
    fun close()

    /** Background jobs of the store; the stand-in runs none, so waiting returns at once. */
    class AsyncProcessor {
        fun waitForJobs(spinTimeout: Long) {}
    }
}
