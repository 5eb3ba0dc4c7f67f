/*
 * Declares a read-only property delegate that is also a value filter. Its builder methods return a
 * delegate that carries the given resource factory or read filter.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory
import kotlin.properties.ReadOnlyProperty

interface ReadOnlyDelegate<R : Entity, T> : ReadOnlyProperty<R, T>, ValueFilter<R> {
    infix fun resource(resource: ReadOnlyResourceFactory<R, T>): ReadOnlyDelegate<R, T>
    fun filter(filter: (R, Any?)->Boolean): ReadOnlyDelegate<R, T>

    val resource: ReadOnlyResourceFactory<R, T>?
    val filter: ((R, Any?)->Boolean)?
}
