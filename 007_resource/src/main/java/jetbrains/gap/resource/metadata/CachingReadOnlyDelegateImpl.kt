/*
 * A read-only delegate that computes its value once from getter and returns that cached value on
 * every read, whatever entity or property asks.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.reflect.KProperty

open class CachingReadOnlyDelegateImpl<R : Entity, T>(val getter: () -> T,
                                                      resource: ReadOnlyResourceFactory<R, T>? = null,
                                                      filter: ((R, Any?) -> Boolean)? = childSecurityFilter<R>())
    : BaseReadOnlyDelegate<R, T>(resource, filter) {

    override fun createCopy(resource: ReadOnlyResourceFactory<R, T>?,
                            filter: ((R, Any?) -> Boolean)?)
            : ReadOnlyDelegate<R, T> = CachingReadOnlyDelegateImpl(getter, resource, filter)

    /**
     * The default lazy mode is synchronized, so getter runs at most once per instance, even across
     * threads.
     */
    private val value: T by lazy(getter)

    override fun getValue(thisRef: R, property: KProperty<*>) = value
}
