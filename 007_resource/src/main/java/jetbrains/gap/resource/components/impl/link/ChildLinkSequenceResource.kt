/*
 * Exposes a parent's collection-valued link property as a JSON sequence resource: entities can be
 * added, the whole collection replaced, and each member served as its own element resource. Adding
 * and replacing first resolve submitted values to existing entities through find and reject
 * unknown ones with a bad request. Both access checks defined here come down to update access on
 * the parent's property.
 */
package jetbrains.gap.resource.components.impl.link

import javax.ws.rs.BadRequestException
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.components.impl.FilteredSequenceGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KProperty1

@Produces(MediaType.APPLICATION_JSON)
abstract class ChildLinkSequenceResource<ParentType : Entity, Type : Entity>(override val parent: ParentType, property: KProperty1<ParentType, Collection<Type>>, override val meta: MetaData<ParentType, Collection<Type>>) : FilteredSequenceGetter<ParentType, Type>, SequenceReplacer<Type>, EditComponent<Type>, FindComponent<Type> {
    override val baseType: kotlin.reflect.KClass<out Type> get() = super<FilteredSequenceGetter>.baseType

    /**
     * The read-only property is cast to a mutable-collection type so doApply and doSet can change
     * the collection in place; the collection the property actually holds must be mutable.
     */
    @Suppress("UNCHECKED_CAST")
    override val property = property as KProperty1<ParentType, MutableCollection<Type>>

    override fun assertUpdateAccess() {
        parent.assertUpdateAccess(property)
    }

    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }

    override fun doApply(entity: Type): Type = find(entity)?.let {
        property.get(parent).add(it)
        it
    }
            ?: throw BadRequestException()

    // Replaces the whole collection; every new value must resolve to an existing entity
    override fun doSet(newValue: List<Type>): Sequence<Type> {
        val collection = property.get(parent)
        // The new values are resolved before the collection is cleared, so one unknown value
        // fails the request and leaves the collection as it was.
        val result = newValue.map { find(it) ?: throw BadRequestException() }
        collection.clear()
        collection.addAll(result)
        return filterAll()
    }

    override fun getElementResource(element: Type): Any = ChildLinkSequenceElementResource(element, this, meta)
}
