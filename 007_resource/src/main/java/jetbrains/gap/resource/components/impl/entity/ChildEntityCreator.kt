/*
 * Extends entity creation with one step: after the inherited create builds the entity, setParent
 * links it to its owner before it is returned.
 */
package jetbrains.gap.resource.components.impl.entity

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityCreator

interface ChildEntityCreator<Type : Entity> : EntityCreator<Type> {
    fun setParent(entity: Type)

    override fun create(clazz: Class<out Type>, vararg args: Any): Type {
        val result = super.create(clazz, *args)
        setParent(result)
        return result
    }
}
