/*
 * Produces a non-null sub-resource for a mutable property of a parent entity, given that
 * property's MetaData.
 */
package jetbrains.gap.resource.components

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

interface ResourceFactory<Source : Entity, Target> {
    fun getSubResourceForEntity(parent: Source, property: KMutableProperty1<Source, Target>, meta: MetaData<Source, Target>): Any
}
