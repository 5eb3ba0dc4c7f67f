/*
 * Exposes a parent's mutable collection of child entities as a JSON resource that can be listed,
 * replaced wholesale and extended. New children come from doCreate and are attached by setParent,
 * which adds them to the collection. Update and replace rights both come from the parent's update
 * access on that property.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.EditComponent
import jetbrains.gap.resource.components.SequenceReplacer
import jetbrains.gap.resource.components.impl.FilteredSequenceGetter
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KProperty1

@Produces("application/json")
abstract class ChildEntitySequenceResource<ParentType : Entity, Type : Entity>(override val parent: ParentType,
                                                                           override val property: KProperty1<ParentType, MutableCollection<Type>>,
                                                                           override val meta: MetaData<ParentType, Collection<Type>>)
: FilteredSequenceGetter<ParentType, Type>, SequenceReplacer<Type>, EditComponent<Type>,
        ChildEntityCreator<Type>, DeleteComponent<Type> {
    override val baseType: kotlin.reflect.KClass<out Type> get() = super<FilteredSequenceGetter>.baseType


    override fun doApply(entity: Type) = doCreate(entity)

    /**
     * Example: with children a and b, and newValue holding ids b and c plus one entry without an
     * id, existingIds starts as {b, c}. a is deleted, b is kept and leaves the set, then c and the
     * id-less entry are created, and the filtered collection is returned.
     */
    override fun doSet(newValue: List<Type>): Sequence<Type> {
        val collection = property.get(parent)

        // children whose ids are listed in newValue are kept, the others are deleted;
        // entries without a known id are created
        val existingIds: MutableSet<String?> = newValue.filter { it.provides(Entity::id) }.map { it.id }.toHashSet()
        // Iterates over a copy so deletions can change the collection without disturbing the loop.
        collection.toList().forEach { element ->
            val id = element.id
            if (existingIds.contains(id)) {
                existingIds.remove(id)
            } else {
                doDelete(element)
            }
        }
        newValue.filterNot { it.provides(Entity::id) && it.id !in existingIds }
                .map { doCreate(it) }
        return filterAll()
    }

    override fun setParent(entity: Type) {
        property.get(parent).add(entity)
    }

    override fun assertUpdateAccess() {
        parent.assertUpdateAccess(property)
    }

    override fun assertReplaceAccess() {
        assertUpdateAccess()
    }
}
