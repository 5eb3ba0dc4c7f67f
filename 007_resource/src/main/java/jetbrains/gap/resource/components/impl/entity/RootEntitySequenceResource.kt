/*
 * Exposes a root collection of entities, giving each element its own resource; applying an entity
 * to the collection creates it.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.EntityCreator
import jetbrains.gap.resource.components.SequenceGetter

interface RootEntitySequenceResource<Type : Entity>
: SequenceGetter<Type>, EditComponent<Type>, EntityCreator<Type>, DeleteComponent<Type>
{

    override fun getElementResource(element: Type): Any = RootSequenceElementResource(element, this)

    /**
     * Applying never updates an entity in place; it only delegates to creation.
     */
    override fun doApply(entity: Type) = doCreate(entity)
}
