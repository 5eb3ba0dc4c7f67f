// Stand-in for the entity store library's optional to-one link delegate (xdLink0_1, xdChild0_1, parents
// of children that may have other parents).
package kotlinx.dnq.link

import jetbrains.exodus.query.metadata.AssociationEndCardinality
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

open class XdToOneLink<R : XdEntity, T : XdEntity>(
    targetType: () -> XdEntityType<T>, dbPropertyName: String?, oppositeField: KProperty1<T, *>?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, isParentEnd: Boolean = false, isChildEnd: Boolean = false
) : XdLink<R, T>(targetType, dbPropertyName, oppositeField, AssociationEndCardinality._0_1, onDelete, onTargetDelete, isParentEnd, isChildEnd),
    ReadWriteProperty<R, T?> {

    operator fun provideDelegate(thisRef: R?, property: KProperty<*>) = apply { register(property) }

    override fun getValue(thisRef: R, property: KProperty<*>): T? = thisRef.entity.getLink(dbName)?.toXd()

    override fun setValue(thisRef: R, property: KProperty<*>, value: T?) {
        if (value != null) link(thisRef.entity, value.entity)
        else thisRef.entity.getLink(dbName)?.let { old -> unlink(thisRef.entity, old); if (isParentEnd) old.delete() }
    }
}
