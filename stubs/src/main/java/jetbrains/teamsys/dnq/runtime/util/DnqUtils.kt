// Stand-in for the entity store library's DnqUtils: the current store and session of the thread, and type checks.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.TransientEntityStoreImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.StoreTransaction
import jetbrains.exodus.query.metadata.ModelMetaData
import java.util.concurrent.ConcurrentHashMap

object DnqUtils {
    /** The legacy per-type entity classes, by entity type name. */
    @JvmField
    val persistentClassInstances = ConcurrentHashMap<String, Any>()

    /** The store of the thread's current session, else the program's main store. */
    @JvmStatic
    fun getTransientStore(): TransientEntityStore =
        TransientEntityStoreImpl.currentThreadSession?.store ?: TransientEntityStoreImpl.allStores.firstOrNull()
        ?: throw IllegalStateException("No entity store is open")

    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession =
        TransientEntityStoreImpl.currentThreadSession ?: throw IllegalStateException("There's no current session on this thread")

    @JvmStatic
    fun getCurrentPersistentSession(): StoreTransaction = getCurrentTransientSession().persistentTransaction

    @JvmStatic
    fun getModelMetaData(): ModelMetaData =
        getTransientStore().modelMetaData ?: throw IllegalStateException("The model's metadata is not set")

    /** The entity with this id, in the current session. */
    @JvmStatic
    fun fromPersistentId(id: EntityId): Entity = getCurrentTransientSession().getEntity(id)

    /** Whether [type] is [ofType] or one of its subtypes. */
    @JvmStatic
    fun isTypeOf(type: String?, ofType: String): Boolean {
        if (type == null) return false
        if (type == ofType) return true
        val metaData = TransientEntityStoreImpl.currentThreadSession?.store?.modelMetaData ?: getModelMetaData()
        return metaData.getEntityMetaData(type)?.thisAndSuperTypes?.any { it.type == ofType } == true
    }

    @JvmStatic
    fun _instanceOf(entity: Entity?, type: String): Boolean = entity != null && isTypeOf(entity.type, type)

    /** The entity when it is of the type, else null. */
    @JvmStatic
    fun <T> cast(entity: Any?, type: String): T? {
        @Suppress("UNCHECKED_CAST")
        return if (entity is Entity && _instanceOf(entity, type)) entity as T else null
    }

    /** The legacy class of the entity's type (or of [type]). */
    @JvmStatic
    fun getPersistentClassInstance(entity: Entity?, type: String): Any =
        (entity?.let { persistentClassInstances[it.type] } ?: persistentClassInstances[type])
            ?: throw IllegalStateException("No persistent class for entity type $type")
}
