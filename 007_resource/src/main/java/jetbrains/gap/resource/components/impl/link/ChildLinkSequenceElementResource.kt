/*
 * Serves one member of a parent's link collection as a JSON resource; deleting or replacing it
 * needs only update access to the collection property on its owner.
 */
package jetbrains.gap.resource.components.impl.link

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.gap.resource.metadata.MetaData

@Produces(MediaType.APPLICATION_JSON)
open class ChildLinkSequenceElementResource<ParentType : Entity, Type : Entity>(entity: Type, val resource: ChildLinkSequenceResource<ParentType, Type>, val meta: MetaData<ParentType, Collection<Type>>) : SingleEditableValueResource<Type>(entity) {
    override fun assertDeleteAccess() {
        resource.assertUpdateAccess()
    }

    override fun assertReplaceAccess() {
        resource.assertUpdateAccess()
    }

    override fun doSet(value: Type?): Type? {
        val collection = resource.property.get(resource.parent) as MutableCollection<Type?>
        val entity = doGet()
        // The current element is removed first. With a null value nothing more happens and null is
        // returned; otherwise the new value is added through the sequence resource, which rejects
        // unknown entities.
        collection.remove(entity)
        value?.let {
            return resource.doApply(it)
        }
        return null
    }
}
