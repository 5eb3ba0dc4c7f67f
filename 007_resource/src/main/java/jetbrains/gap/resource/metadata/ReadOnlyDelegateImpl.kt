/*
 * Read-only delegate that calls the getter on every read, ignoring the entity and the property.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.reflect.KProperty

/**
 * The filter defaults to childSecurityFilter(). An explicit null argument leaves the delegate with
 * no filter.
 */
class ReadOnlyDelegateImpl<R : Entity, T>(val getter: () -> T, resource: ReadOnlyResourceFactory<R, T>? = null, filter: ((R, Any?) -> Boolean)? = childSecurityFilter())
    : BaseReadOnlyDelegate<R, T>(resource, filter) {

    override fun createCopy(resource: ReadOnlyResourceFactory<R, T>?, filter: ((R, Any?) -> Boolean)?): ReadOnlyDelegate<R, T> =
            ReadOnlyDelegateImpl(getter, resource, filter)

    override fun getValue(thisRef: R, property: KProperty<*>): T {
        return getter()
    }
}
