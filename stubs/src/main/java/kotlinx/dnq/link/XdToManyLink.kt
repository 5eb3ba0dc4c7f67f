// Stand-in for the entity store library's to-many link delegate (xdLink0_N, xdLink1_N, xdChildren0_N):
// the targets as a query that can be changed.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.metadata.AssociationEndCardinality
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdMutableQuery
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class XdToManyLink<R : XdEntity, T : XdEntity>(
    targetType: () -> XdEntityType<T>, dbPropertyName: String?, oppositeField: KProperty1<T, *>?,
    required: Boolean, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, isParentEnd: Boolean = false,
    oppositeDbName: String? = null
) : XdLink<R, T>(targetType, dbPropertyName, oppositeField,
    if (required) AssociationEndCardinality._1_n else AssociationEndCardinality._0_n, onDelete, onTargetDelete, isParentEnd,
    oppositeDbName = oppositeDbName),
    ReadOnlyProperty<R, XdMutableQuery<T>> {

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>) = apply { register(property) }

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> {
        val source = thisRef.entity
        return object : XdMutableQuery<T>(oppositeEntityType) {
            override val entityIterable: Iterable<Entity> get() = EntityIterableBase { source.getLinks(dbName).toList() }
            override fun add(entity: T) = link(source, entity.entity)
            override fun remove(entity: T) = unlink(source, entity.entity)
            override fun clear() = source.getLinks(dbName).toList().forEach { unlink(source, it) }
        }
    }
}
