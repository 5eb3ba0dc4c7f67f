/*
 * The contract for an entity property delegate that can also filter values, derive its name from a
 * property, and be rebuilt with another name, resource factory or filter.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

interface Delegate<R : Entity, T> : ReadWriteProperty<R, T>, ValueFilter<R> {
    fun name(desc: KProperty<*>): String
    fun by(name: String): Delegate<R, T>
    infix fun resource(factory: ResourceFactory<R, T>): Delegate<R, T>
    fun filter(filter: (R, Any?) -> Boolean): Delegate<R, T>
}
