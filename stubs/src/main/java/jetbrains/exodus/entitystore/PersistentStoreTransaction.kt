// Stand-in for the entity store library's PersistentStoreTransaction: a transaction over the data of one store.
// Its changes are kept apart from the committed data until flush() commits them as one block.
package jetbrains.exodus.entitystore

import jetbrains.exodus.ExodusException
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.env.ReadonlyTransactionException
import jetbrains.exodus.env.Transaction

class PersistentStoreTransaction(override val store: PersistentEntityStoreImpl, override val isReadonly: Boolean) : StoreTransaction {
    private val changes = LinkedHashMap<PersistentEntityId, EntityData?>()
    private val created = HashSet<PersistentEntityId>()
    override var isFinished = false
        private set
    val environmentTransaction = Transaction()
    /** Run before the first write of the transaction; it may refuse the write by throwing. */
    var upgradeHook: Runnable? = null
    private var upgraded = false

    override val entityTypes: List<String> get() = store.state.typeNames()

    /** The entity's data as this transaction sees it; null once deleted or never created. */
    fun data(id: EntityId): EntityData? {
        val key = id as? PersistentEntityId ?: PersistentEntityId(id)
        return if (changes.containsKey(key)) changes[key] else store.state.get(key)
    }

    /** The committed data of the entity, as it was before this transaction changed it. */
    fun committedData(id: EntityId): EntityData? = store.state.get(id)

    fun hasChanges() = changes.isNotEmpty()
    fun changedIds(): List<PersistentEntityId> = changes.keys.toList()

    fun mutableData(id: EntityId): EntityData {
        checkWrite()
        val key = id as? PersistentEntityId ?: PersistentEntityId(id)
        changes[key]?.let { return it }
        val committed = if (changes.containsKey(key)) null else store.state.get(key)
        return (committed ?: throw EntityRemovedInDatabaseException(store.getEntityType(this, key.typeId), key)).copy().also { changes[key] = it }
    }

    fun deleteData(id: EntityId) {
        checkWrite()
        changes[id as? PersistentEntityId ?: PersistentEntityId(id)] = null
    }

    fun checkWrite() {
        if (isFinished) throw ExodusException("Transaction is finished")
        if (isReadonly) throw ReadonlyTransactionException()
        if (!upgraded) {
            upgradeHook?.run()
            upgraded = true
        }
    }

    override fun newEntity(entityType: String): PersistentEntity {
        checkWrite()
        val typeId = store.state.getOrCreateTypeId(entityType)
        val id = PersistentEntityId(typeId, store.state.newLocalId(typeId))
        changes[id] = EntityData(id)
        created.add(id)
        return PersistentEntity(store, id)
    }

    override fun getEntity(id: EntityId): PersistentEntity {
        if (data(id) == null) throw EntityRemovedInDatabaseException(store.state.typeName(id.typeId) ?: "?", id)
        return PersistentEntity(store, id as? PersistentEntityId ?: PersistentEntityId(id))
    }

    /** Ids of the live entities of a type, in creation order. */
    fun ids(entityType: String): List<PersistentEntityId> {
        val typeId = store.state.typeId(entityType) ?: return emptyList()
        val result = java.util.TreeSet<Long>()
        store.state.localIds(typeId).forEach { if (!changes.containsKey(PersistentEntityId(typeId, it)) || changes[PersistentEntityId(typeId, it)] != null) result.add(it) }
        changes.forEach { (id, data) -> if (id.typeId == typeId && data != null) result.add(id.localId) }
        return result.map { PersistentEntityId(typeId, it) }
    }

    private fun iterable(entityType: String, filter: (EntityData) -> Boolean = { true }) =
        EntityIterableBase { ids(entityType).filter { data(it)?.let(filter) == true }.map { PersistentEntity(store, it) } }

    override fun getAll(entityType: String): EntityIterable = iterable(entityType)
    override fun findWithProp(entityType: String, propertyName: String): EntityIterable = iterable(entityType) { propertyName in it.props }
    override fun findIds(entityType: String, minValue: Long, maxValue: Long): EntityIterable =
        EntityIterableBase { ids(entityType).filter { it.localId in minValue..maxValue }.map { PersistentEntity(store, it) } }

    /**
     * Always returns true or throws. Another transaction's writes to the same entity are simply
     * overwritten, whereas Xodus returns false when a concurrent commit conflicts.
     */
    override fun flush(): Boolean {
        if (isFinished) throw ExodusException("Transaction is finished")
        if (changes.isEmpty()) return true
        synchronized(store.state) {
            // an entity that another transaction deleted after this one read it stays deleted
            changes.keys.firstOrNull { changes[it] != null && it !in created && store.state.get(it) == null }
                ?.let { throw EntityRemovedInDatabaseException(store.state.typeName(it.typeId) ?: "?", it) }
            store.state.commit(changes)
        }
        changes.clear()
        created.clear()
        return true
    }

    override fun commit(): Boolean = flush().also { finish() }
    override fun abort() { changes.clear(); created.clear(); finish() }
    override fun revert() { changes.clear(); created.clear() }

    private fun finish() {
        if (!isFinished) {
            isFinished = true
            store.transactionFinished(this)
        }
    }
}
