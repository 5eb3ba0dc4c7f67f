package jetbrains.youtrack.gaprest.db.resource

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.entity.ChildEntitySequenceResource
import jetbrains.gap.resource.components.impl.entity.RootEntitySequenceResource
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.mapping.TypeMapping
import jetbrains.youtrack.gaprest.db.util.saveChild
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

/** The stored entity type whose typed class is named after the REST class (`Xd` and its name). */
internal fun storedTypeOf(restClass: Class<*>): XdEntityType<*> =
        XdModel.hierarchy.values.firstOrNull { it.entityClass.simpleName == "Xd" + restClass.simpleName }?.entityType
                ?: throw IllegalArgumentException("No stored type for ${restClass.simpleName}")

/**
 * The entities of the mapped types at a root path of the API: listed, created (a new stored entity of the type
 * named after the REST class, filled from the request) and deleted.
 */
abstract class XodusRootEntitySequenceResource<T : DatabaseEntity>(
        val storeProvider: () -> TransientEntityStore,
        /** Further REST classes listed besides the mapping's. */
        private val types: Array<Class<out DatabaseEntity>>,
        val typeMapping: TypeMapping,
        private val securityFilter: (Entity) -> Boolean
) : RootEntitySequenceResource<T> {
    // Unchecked cast: it holds only when the mapping's common REST class is T or a subclass of it.
    @Suppress("UNCHECKED_CAST")
    override val baseType: KClass<out T> get() = typeMapping.getSuperType().second.kotlin as KClass<out T>

    // A class named both by the mapping and by [types] is queried once. Entities come type by
    // type, in list order. A class with no matching stored type makes the listing throw
    // IllegalArgumentException.
    @Suppress("UNCHECKED_CAST")
    override fun getAll(): Sequence<T> = (typeMapping.getAllTypes() + types).distinct().asSequence()
            .flatMap { storeProvider().queryEngine.queryGetAll(storedTypeOf(it).entityType).asSequence() }
            .map { typeMapping.wrap(it) as T }

    // Lazy: entities the filter rejects are dropped as the sequence is read.
    override fun applySecurity(values: Sequence<T>): Sequence<T> = values.filter(securityFilter)

    // The new stored entity has the type named after clazz and is wrapped as clazz. Throws
    // IllegalArgumentException when no stored type matches.
    override fun create(clazz: Class<out T>, vararg args: Any): T =
            XodusDatabase.wrap(clazz, storedTypeOf(clazz).new().entity)

    // Goes through the entity's own delete, so its rules on deletion apply.
    override fun doDelete(entity: T) {
        entity.delete()
    }
}

/** The children of a stored entity in one of its links: created as its new children, deleted with their rules. */
@Suppress("UNCHECKED_CAST")
abstract class XodusChildEntitySequenceResource<P : DatabaseEntity, T : DatabaseEntity>(
        parent: DatabaseEntity, property: KProperty1<*, *>?, meta: MetaData<*, *>?, private val entityClass: Class<*>
) : ChildEntitySequenceResource<P, T>(parent as P, property as KProperty1<P, MutableCollection<T>>, meta as MetaData<P, Collection<T>>) {
    /**
     * Unchecked cast: entityClass must be T or a subclass of it.
     */
    override val baseType: KClass<out T> get() = entityClass.kotlin as KClass<out T>

    /**
     * The new child is stored under the parent's link for this property; see saveChild.
     */
    override fun doCreate(entity: T): T = entity.saveChild(parent, property)

    override fun doDelete(entity: T) {
        entity.delete()
    }
}
