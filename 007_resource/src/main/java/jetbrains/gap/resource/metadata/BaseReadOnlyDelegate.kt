/*
 * Base for read-only delegates. It holds an optional resource factory and a read filter, and the
 * resource and filter builders return a subclass-made copy with one part replaced.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.childSecurityFilter
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

abstract class BaseReadOnlyDelegate<R : Entity, T>(override val resource: ReadOnlyResourceFactory<R, T>? = null,
                                                   override val filter: ((R, Any?) -> Boolean)? = childSecurityFilter<R>())
    : ReadOnlyDelegate<R, T> {

    override fun resource(resource: ReadOnlyResourceFactory<R, T>) = createCopy(resource, filter)

    override fun filter(filter: (R, Any?) -> Boolean): ReadOnlyDelegate<R, T> = createCopy(resource, filter)

    /**
     * Without a filter every read is allowed; the constructor's default filter is
     * childSecurityFilter.
     */
    override fun readAccessible(entity: R, value: Any?): Boolean = filter?.invoke(entity, value) ?: true

    abstract fun createCopy(resource: ReadOnlyResourceFactory<R, T>?,
                            filter: ((R, Any?) -> Boolean)?): ReadOnlyDelegate<R, T>
}
