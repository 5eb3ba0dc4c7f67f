// Stand-in for the entity store library's XdEntityType: the companion of a typed entity class; names the
// stored entity type and creates, lists and wraps its entities.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.container.StoreContainer
import kotlin.reflect.KProperty1

abstract class XdEntityType<out T : XdEntity>(val storeContainer: StoreContainer) {
    abstract val entityType: String

    val entityStore: TransientEntityStore get() = storeContainer.store

    /** The typed entity class this type is the companion of. */
    open val enclosingEntityClass: Class<out XdEntity>
        get() {
            @Suppress("UNCHECKED_CAST")
            return javaClass.enclosingClass as Class<out XdEntity>
        }

    init {
        XdModel.registerType(this)
    }

    fun all(): XdQuery<T> = XdQueryImpl(entityStore.queryEngine.queryGetAll(entityType), this)

    @Suppress("UNCHECKED_CAST")
    open fun wrap(entity: Entity): T = enclosingEntityClass.getConstructor(Entity::class.java).newInstance(entity) as T

    open fun new(init: (@UnsafeVariance T).() -> Unit = {}): T {
        val session = entityStore.threadSession ?: throw IllegalStateException("There's no current session to create $entityType")
        return wrap(session.newEntity(entityType)).apply {
            constructor()
            init()
        }
    }

    /** Type(init) is new(init). */
    operator fun invoke(init: (@UnsafeVariance T).() -> Unit): T = new(init)

    /** Sets of properties whose values together are unique among the entities of the type. */
    open val compositeIndices: List<List<KProperty1<*, *>>> get() = emptyList()

    /** Called once when the model is set up on a store, in a transaction. */
    open fun initEntityType() {}

    override fun toString() = entityType
}
