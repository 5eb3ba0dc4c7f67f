/*
 * Deprecated factory that wraps a Collection-valued property of a parent entity in a read-only
 * sequence resource; callers are pointed to the Iterable-based factory instead.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ReadOnlyResourceFactory

import kotlin.reflect.KProperty1

@Deprecated("Collection is not required", ReplaceWith("IterableValueResourceFactory"))
class CollectionValueResourceFactory<Type : Entity, Target : Entity> : ReadOnlyResourceFactory<Type, Collection<Target>> {
    override fun getSubResourceForEntity(parent: Type, property: KProperty1<Type, Collection<Target>>, filter: ((Type, Any?) -> Boolean)?): Any {
        // Only parent and property are passed on, so the wrapper's filter stays null and
        // applySecurity returns the elements unchanged.
        return CollectionValueWithSubResources(parent, property)
    }
}
