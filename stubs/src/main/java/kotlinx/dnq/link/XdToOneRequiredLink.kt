// Stand-in for the entity store library's required to-one link delegate (xdLink1, xdChild1, xdParent).
package kotlinx.dnq.link

import jetbrains.exodus.query.metadata.AssociationEndCardinality
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class XdToOneRequiredLink<R : XdEntity, T : XdEntity>(
    targetType: () -> XdEntityType<T>, dbPropertyName: String?, oppositeField: KProperty1<T, *>?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, isParentEnd: Boolean = false, isChildEnd: Boolean = false
) : XdLink<R, T>(targetType, dbPropertyName, oppositeField, AssociationEndCardinality._1, onDelete, onTargetDelete, isParentEnd, isChildEnd),
    ReadWriteProperty<R, T> {

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>) = apply { register(property) }

    override fun getValue(thisRef: R, property: KProperty<*>): T =
        thisRef.entity.getLink(dbName)?.toXd() ?: throw IllegalStateException("Required link ${thisRef.entity.type}.$dbName is not set")

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) = link(thisRef.entity, value.entity)
}
