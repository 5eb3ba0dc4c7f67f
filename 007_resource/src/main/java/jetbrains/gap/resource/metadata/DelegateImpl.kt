/*
 * A link delegate for a collection property. The collection comes from factory, called with the
 * owner, the resolved name, oppositeName and targetType, and is cached. Setting it stores the
 * value directly on POJOs; otherwise it replaces the cached collection's contents in place.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class DelegateImpl<Self : Entity, Target : Entity>(val factory: (Self, String, String, KClass<out Target>) -> Collection<Target>,
                                                   val targetType: KClass<out Target>,
                                                   val oppositeName: String,
                                                   meta: LinkMetaData<Self, Collection<Target>>) : LinkDelegate<Self, Collection<Target>>(meta) {

    /**
     * Filled by the first read or POJO assignment, then reused whatever thisRef later is.
     */
    private var instance: Collection<Target>? = null

    private fun instance(thisRef: Self, desc: KProperty<*>): Collection<Target> =
            instance ?: factory(thisRef, name(desc), oppositeName, targetType).let { instance = it;it }

    override fun getValue(thisRef: Self, property: KProperty<*>): Collection<Target> = instance(thisRef, property)

    // use saved instance for POJO
    @Suppress("UNCHECKED_CAST")
    override fun setValue(thisRef: Self, property: KProperty<*>, value: Collection<Target>) {
        if (thisRef is POJO) {
            instance = value
        } else {
            (instance(thisRef, property) as MutableCollection<Target>).apply {
                // Copy the items first, because value may be the collection itself and clear would
                // otherwise empty it.
                val items = value.toList()
                clear()
                addAll(items)
            }
        }
    }

    override fun cloneWith(meta: LinkMetaData<Self, Collection<Target>>): LinkDelegate<Self, Collection<Target>>
            = DelegateImpl(factory, targetType, oppositeName, meta)

}
