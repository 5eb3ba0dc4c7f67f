/*
 * Supplies the sub-resource for a read-only collection property. It wraps the parent entity and
 * the property in a ReadOnlySequenceWithSubResources and ignores the metadata argument.
 */
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.components.impl.delegate.ReadOnlySequenceWithSubResources
import kotlin.reflect.KMutableProperty1

class ReadOnlyCollectionSubResourceFactory<Self : Entity, Target : Entity>: ResourceFactory<Self, Collection<Target>> {

    override fun getSubResourceForEntity(parent: Self, property: KMutableProperty1<Self, Collection<Target>>, meta: MetaData<Self, Collection<Target>>): Any =
            ReadOnlySequenceWithSubResources(parent, property)
}
