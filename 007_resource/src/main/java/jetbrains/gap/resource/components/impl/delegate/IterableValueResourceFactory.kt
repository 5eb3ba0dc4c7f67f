/*
 * Builds a read-only sequence resource for an Iterable-valued property of a parent entity, passing
 * the optional filter through so elements can be checked against the parent.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

open class IterableValueResourceFactory<Type : Entity, Target : Entity> : ReadOnlyResourceFactory<Type, Iterable<Target>> {
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Iterable<Target>>, filter: ((Type, Any?) -> Boolean)?): Any {
        return IterableValueWithSubResources(parent, property, filter)
    }

}
