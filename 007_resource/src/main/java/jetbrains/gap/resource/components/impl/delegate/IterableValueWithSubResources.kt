/*
 * Read-only sequence resource over an Iterable property; a null filter drops no elements, and each
 * element is served as an anonymous read-only entity resource.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity

import kotlin.reflect.KProperty1

open class IterableValueWithSubResources<Type : Entity, Target : Entity>(entity: Type, property: KProperty1<Type, Iterable<Target>>, filter: ((Type, Any?) -> Boolean)? = null) : ReadOnlySequenceWithSubResources<Type, Target>(entity, property, filter) {
    override fun getElementResource(element: Target): Any {
        return object : ReadOnlyEntityWithSubResources<Target>(element) {}
    }
}
