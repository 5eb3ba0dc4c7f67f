/*
 * Builds the sub-resource for a read-only entity property. It reads the property from the parent
 * and wraps the result in ReadOnlyEntityWithSubResources.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlyEntityWithSubResources
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KMutableProperty1

class ReadOnlyEntitySubResourceFactory<Self : Entity, Target : Entity>: ResourceFactory<Self, Target> {

    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Target>, meta: MetaData<Self, Target>): Any =
            // reflective access wraps the getter's own exception; rethrow the original one
            try {
                // The getter runs right away, when the sub-resource is built, not when the
                // sub-resource is later used.
                property.get(parent)
            } catch (e: InvocationTargetException) {
                // Other exception types propagate unchanged.
                throw e.targetException
            }.run { ReadOnlyEntityWithSubResources<Target>(this) }
}
