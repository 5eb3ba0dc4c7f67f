/*
 * Exposes one entity held in a mutable property of a parent entity as a JSON resource that can be
 * read, updated, removed and replaced. Replacing goes through doSet, which deletes the current
 * child before creating the new one. New children are attached to the parent through setParent.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EntityRemover
import jetbrains.gap.resource.components.EntityReplacer
import jetbrains.gap.resource.components.EntityUpdater
import jetbrains.gap.resource.components.impl.FilteredGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KMutableProperty1

@Produces("application/json")
abstract class ChildEntity<ParentType : Entity, Type: Entity>(override val parent: ParentType,
                                                     override val property: KMutableProperty1<ParentType, Type>,
                                                     override val meta: MetaData<ParentType, Type>)
: FilteredGetter<ParentType, Type>, EntityUpdater<Type>, EntityRemover<Type>, EntityReplacer<Type>,
        ChildEntityCreator<Type>, DeleteComponent<Type> {
    override val baseType: kotlin.reflect.KClass<out Type> get() = super<FilteredGetter>.baseType


    /**
     * Hook used by ChildEntityCreator.create to attach a freshly created child by writing it into
     * the parent's property.
     */
    override fun setParent(entity: Type) {
        property.set(parent, entity)
    }

    /**
     * A null value just clears the slot: the old child is deleted and null is returned.
     */
    override fun doSet(value: Type?): Type? {
        val oldValue: Type? = property.get(parent)
        if (oldValue != null) {
            doDelete(oldValue)
        }
        return if (value == null) null else doCreate(value)
    }

    override fun assertDeleteAccess() {
        assertDeleteAccess(doGet())
    }

    /**
     * Replacing needs delete rights on the current child and update rights on the parent's
     * property.
     */
    override fun assertReplaceAccess() {
        assertDeleteAccess()
        parent.assertUpdateAccess(property)
    }
}
