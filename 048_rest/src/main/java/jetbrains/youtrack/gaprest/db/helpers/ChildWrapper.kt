package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.Delegate
import jetbrains.gap.resource.metadata.LinkDelegate
import jetbrains.gap.resource.metadata.LinkMetaData
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** The single child that the parent holds in the link of the property, shown as the REST entity of [clazz]. */
open class ChildWrapper<S : DatabaseEntity, T : DatabaseEntity>(private val clazz: Class<T>,
                                                               private val childProperty: KProperty1<S, *>,
                                                               metadata: LinkMetaData<S, T?> = LinkMetaData(null, null))
    : LinkDelegate<S, T?>(metadata) {
    /**
     * Built again on each access from the current meta, so the name and filter of a cloned
     * delegate take effect.
     */
    private val link: LinkToOne<S, T?> get() = LinkToOne(clazz, PropertyMetaData(meta.name, null, meta.filter))

    /**
     * Reading and writing are those of a single link of that name.
     */
    override fun getValue(thisRef: S, property: KProperty<*>): T? = link.getValue(thisRef, property)

    override fun setValue(thisRef: S, property: KProperty<*>, value: T?) = link.setValue(thisRef, property, value)

    /**
     * The clone keeps the class and property, and takes only the new meta.
     */
    override fun cloneWith(meta: LinkMetaData<S, T?>): LinkDelegate<S, T?> = ChildWrapper(clazz, childProperty, meta)
}

/** The single child held in the link of the property, as the REST entity of [clazz]. */
@Suppress("UNCHECKED_CAST")
fun <S : DatabaseEntity, T : DatabaseEntity> child_wrapper(clazz: Class<T>, property: KProperty1<S, *>): Delegate<S, T> =
        ChildWrapper(clazz, property) as Delegate<S, T>

/** A link to one value of an enumeration, shown as the REST entity of the class. */
fun <Target : DatabaseEntity> directed_enum(type: KClass<Target>): Delegate<DatabaseEntity, Target?> = LinkToOne(type.java)
