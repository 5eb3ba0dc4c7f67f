package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.reflect.KProperty

/**
 * A delegate of a link to other entities; by, filter and resource return a copy with the changed
 * metadata.
 */
abstract class LinkDelegate<R : Entity, T>(val meta: LinkMetaData<R, T>) : Delegate<R, T> {
    abstract fun cloneWith(meta: LinkMetaData<R, T>): LinkDelegate<R, T>

    /**
     * A name set through by() wins over the property's own name.
     */
    override fun name(desc: KProperty<*>): String = meta.name ?: desc.name

    /**
     * by, filter and resource each copy the metadata with only one field changed, so the other two
     * are kept.
     */
    override fun by(name: String): Delegate<R, T> = cloneWith(LinkMetaData(name, meta.factory, meta.filter))

    override fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T> = cloneWith(LinkMetaData(meta.name, meta.factory, filter))

    override fun resource(factory: ResourceFactory<R, T>): Delegate<R, T> = cloneWith(LinkMetaData(meta.name, factory, meta.filter))

    /**
     * With no filter, every value is readable.
     */
    override fun readAccessible(entity: R, value: Any?): Boolean = meta.filter?.invoke(entity, value) ?: true
}
