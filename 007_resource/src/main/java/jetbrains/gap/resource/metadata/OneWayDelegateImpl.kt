/*
 * Backs a collection-valued link with a collection the factory builds on first access and this
 * delegate then caches. Reads return the cached collection. A write on a POJO replaces it
 * outright, while a write on any other entity refills the existing collection in place.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.pojo.POJO
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

class OneWayDelegateImpl<Self : Entity, Target : Entity>(
        val factory: (Self, String, KClass<out Target>) -> MutableCollection<Target>,
        val targetType: KClass<out Target>,
        meta: LinkMetaData<Self, MutableCollection<Target>>
) : LinkDelegate<Self, MutableCollection<Target>>(meta) {

    private var instance: MutableCollection<Target>? = null

    /**
     * Once set, the cache is never cleared, so the factory runs at most once per delegate, even if
     * a later call passes another thisRef.
     */
    private fun instance(thisRef: Self, desc: KProperty<*>): MutableCollection<Target> {
        var result = instance
        if (result == null) {
            result = factory(thisRef, name(desc), targetType)
            instance = result
        }
        return result
    }

    override fun getValue(thisRef: Self, property: KProperty<*>): MutableCollection<Target> {
        return instance(thisRef, property)
    }

    override fun setValue(thisRef: Self, property: KProperty<*>, value: MutableCollection<Target>) {
        if (thisRef is POJO) {
            instance = value
        } else {
            instance(thisRef, property).apply {
                // Take a snapshot before clear(): if value is the cached collection itself,
                // clearing first would empty both and addAll would add nothing.
                val items = value.toList()
                clear()
                addAll(items)
            }
        }
    }

    override fun cloneWith(meta: LinkMetaData<Self, MutableCollection<Target>>): LinkDelegate<Self, MutableCollection<Target>> {
        // The copy gets no cached collection and builds its own on first access.
        return OneWayDelegateImpl(factory, targetType, meta)
    }

}
