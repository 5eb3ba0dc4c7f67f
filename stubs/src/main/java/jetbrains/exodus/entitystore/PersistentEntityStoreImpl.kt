// Stand-in for the entity store library's PersistentEntityStoreImpl: a named store whose data lives in memory
// and in "<name>.xd" in its environment's directory. Transactions are bound to the thread that began them.
package jetbrains.exodus.entitystore

import jetbrains.exodus.ExodusException
import jetbrains.exodus.env.Environment
import jetbrains.exodus.env.EnvironmentImpl
import java.util.concurrent.ConcurrentHashMap

class PersistentEntityStoreImpl @JvmOverloads constructor(
    override val environment: Environment,
    override val name: String,
    override val config: PersistentEntityStoreConfig = PersistentEntityStoreConfig()
) : PersistentEntityStore {
    private val env = environment as? EnvironmentImpl ?: throw IllegalArgumentException("Unsupported environment: $environment")
    val state: StoreState = env.openStoreState(name)
    private val threadTransactions = ThreadLocal.withInitial { ArrayList<PersistentStoreTransaction>() }
    private val linkIds = ConcurrentHashMap<String, Int>()
    private val propertyIds = ConcurrentHashMap<String, Int>()
    override val asyncProcessor = PersistentEntityStore.AsyncProcessor()

    override val location: String get() = environment.location
    override val currentTransaction: PersistentStoreTransaction? get() = threadTransactions.get().lastOrNull()
    val andCheckCurrentTransaction: PersistentStoreTransaction
        get() = currentTransaction ?: throw IllegalStateException("No current transaction of store $name on this thread")

    override fun beginTransaction() = begin(false)
    override fun beginReadonlyTransaction() = begin(true)

    private fun begin(readonly: Boolean): PersistentStoreTransaction {
        if (!environment.isOpen()) throw ExodusException("Environment ${environment.location} is closed")
        return PersistentStoreTransaction(this, readonly || environment.environmentConfig.envIsReadonly).also {
            threadTransactions.get().add(it)
            env.beginTransaction()
        }
    }

    internal fun transactionFinished(txn: PersistentStoreTransaction) {
        if (threadTransactions.get().remove(txn)) env.endTransaction()
    }

    override fun <T> computeInTransaction(computable: StoreTransactionalComputable<T>): T = compute(beginTransaction(), computable)
    override fun <T> computeInReadonlyTransaction(computable: StoreTransactionalComputable<T>): T = compute(beginReadonlyTransaction(), computable)

    /**
     * Commits once and lets a failing flush throw; the library instead reverts and runs the
     * computable again until flush succeeds.
     */
    private fun <T> compute(txn: PersistentStoreTransaction, computable: StoreTransactionalComputable<T>): T {
        try {
            return computable.compute(txn).also { if (!txn.isFinished && !txn.isReadonly) txn.commit() }
        } finally {
            if (!txn.isFinished) txn.abort()
        }
    }

    override fun getEntityType(txn: PersistentStoreTransaction, entityTypeId: Int): String =
        state.typeName(entityTypeId) ?: throw ExodusException("Unknown entity type id $entityTypeId")

    override fun getEntityTypeId(entityType: String): Int = state.getOrCreateTypeId(entityType)

    /**
     * Ignores txn: these ids live only in this object's map, numbered in first-use order, and are
     * lost with it; the library keeps them in the database through the transaction.
     */
    fun getLinkId(txn: PersistentStoreTransaction, linkName: String, allowCreate: Boolean): Int =
        if (allowCreate) linkIds.computeIfAbsent(linkName) { linkIds.size } else linkIds[linkName] ?: -1

    fun getPropertyId(txn: PersistentStoreTransaction, propertyName: String, allowCreate: Boolean): Int =
        if (allowCreate) propertyIds.computeIfAbsent(propertyName) { propertyIds.size } else propertyIds[propertyName] ?: -1

    /** Gives the entity type a new name; its entities keep their ids. */
    fun renameEntityType(oldEntityTypeName: String, newEntityTypeName: String) = state.renameType(oldEntityTypeName, newEntityTypeName)

    fun getLinkName(linkId: Int): String? = linkIds.entries.firstOrNull { it.value == linkId }?.key

    /** Lets go of the store's data file; the environment stays open. */
    override fun close() = env.releaseStoreState(state)
}
