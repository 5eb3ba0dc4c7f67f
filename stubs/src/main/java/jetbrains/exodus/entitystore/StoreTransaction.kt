// Stand-in for the entity store library's StoreTransaction: reads and writes raw entities of one store.
package jetbrains.exodus.entitystore

interface StoreTransaction {
    val store: PersistentEntityStore
    val isReadonly: Boolean
    val isFinished: Boolean
    val entityTypes: List<String>

    fun newEntity(entityType: String): Entity
    fun getEntity(id: EntityId): Entity
    fun getAll(entityType: String): EntityIterable
    fun findWithProp(entityType: String, propertyName: String): EntityIterable
    fun findIds(entityType: String, minValue: Long, maxValue: Long): EntityIterable

    fun flush(): Boolean
    fun commit(): Boolean
    fun abort()
    fun revert()
}
