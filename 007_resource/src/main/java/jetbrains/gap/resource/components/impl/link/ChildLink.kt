/*
 * Exposes a parent entity's single-entity property as a JSON resource whose value is read through
 * the filtered getter. The value can be cleared or pointed at another existing entity. Deleting
 * and replacing both require update access to that property on the parent.
 */
package jetbrains.gap.resource.components.impl.link

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.FilteredGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KMutableProperty1

@Produces(MediaType.APPLICATION_JSON)
abstract class ChildLink<ParentType : Entity, Type : Entity>(override val parent: ParentType, override val property: KMutableProperty1<ParentType, Type>, override val meta: MetaData<ParentType, Type>) : FilteredGetter<ParentType, Type>, EntityUpdater<Type>, EntityRemover<Type>, EntityReplacer<Type>, FindComponent<Type> {
    override val baseType: kotlin.reflect.KClass<out Type> get() = super<FilteredGetter>.baseType

    override fun assertDeleteAccess() {
        parent.assertUpdateAccess(property)
    }

    override fun assertReplaceAccess() {
        parent.assertUpdateAccess(property)
    }

    // Links only to an already existing entity; unknown values are rejected
    override fun doSet(value: Type?): Type? {
        if (value == null) {
            (property as KMutableProperty1<ParentType, Type?>).set(parent, null)
        } else {
            find(value)?.let {
                // The entity resolved by find is stored and returned, not the submitted value.
                property.set(parent, it)
                return it
            }
            throw BadRequestException()
        }
        return null
    }
}
