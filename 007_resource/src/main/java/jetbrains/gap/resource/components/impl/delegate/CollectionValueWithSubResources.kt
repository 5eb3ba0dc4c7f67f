/*
 * Deprecated read-only collection resource that reuses the sequence base for reading and
 * filtering, changing only how elements are wrapped.
 */
package jetbrains.gap.resource.components.impl.delegate

import jetbrains.gap.resource.Entity

import kotlin.reflect.KProperty1

@Deprecated("Collection is not required", ReplaceWith("IterableValueWithSubResources"))
open class CollectionValueWithSubResources<Type : Entity, Target : Entity>(entity: Type, property: KProperty1<Type, Collection<Target>>) : ReadOnlySequenceWithSubResources<Type, Target>(entity, property) {
    /**
     * Each element gets its own anonymous read-only entity resource.
     */
    override fun getElementResource(element: Target): Any {
        return object : ReadOnlyEntityWithSubResources<Target>(element) {}
    }

}
