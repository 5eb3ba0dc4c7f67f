/*
 * Base for property delegates whose metadata holds an optional name override, resource factory and
 * read filter. Each builder method creates new metadata with one field changed and passes it to
 * cloneWith. Subclasses must override cloneWith, since the base version throws.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.reflect.KProperty

abstract class PropertyDelegate<R : Entity, T>(open val meta: PropertyMetaData<R, T> = simple())
    : Delegate<R, T> {

    open fun cloneWith(meta: PropertyMetaData<R, T>): PropertyDelegate<R, T> {
        throw UnsupportedOperationException()
    }

    /**
     * The name from the metadata wins; otherwise the Kotlin property name is used.
     */
    override fun name(desc: KProperty<*>): String = meta.name ?: desc.name

    override fun by(name: String): Delegate<R, T> =
            cloneWith(PropertyMetaData(name, meta.factory, meta.filter))

    override fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T> =
            cloneWith(PropertyMetaData(meta.name, meta.factory, filter))

    override fun resource(factory: ResourceFactory<R, T>): Delegate<R, T> =
            cloneWith(PropertyMetaData(meta.name, factory, meta.filter))

    /**
     * With no filter set, every value is readable.
     */
    override fun readAccessible(entity: R, value: Any?): Boolean =
            meta.filter?.invoke(entity, value) ?: true
}
