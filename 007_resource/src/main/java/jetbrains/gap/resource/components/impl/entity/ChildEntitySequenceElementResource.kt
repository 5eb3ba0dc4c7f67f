/*
 * Wraps one element of a child collection held by a ChildEntitySequenceResource. Replacing the
 * element removes the old one from the parent's collection and deletes it, then creates the new
 * one through the owning resource. Access checks are delegated to that resource.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource
import jetbrains.gap.resource.components.impl.assertUpdateAccess
import jetbrains.gap.resource.metadata.MetaData

@Produces("application/json")
open class ChildEntitySequenceElementResource<ParentType: Entity, Type: Entity>(
        entity: Type,
        val resource: ChildEntitySequenceResource<ParentType, Type>,
        val meta: MetaData<ParentType, Collection<Type>>)
    : SingleEditableValueResource<Type>(entity) {

    override fun doSet(value: Type?): Type? {
        val oldValue = doGet()
        if (oldValue != null) {
            resource.property.get(resource.parent).remove(oldValue)
            resource.doDelete(oldValue)
        }
        // A null value only removes the element, so nothing new is created.
        if (value === null) {
            return null
        }
        return resource.doApply(value)
    }

    override fun assertDeleteAccess() {
        resource.assertDeleteAccess(value)
    }

    override fun assertReplaceAccess() {
        assertDeleteAccess()
        resource.parent.assertUpdateAccess(resource.property)
    }
}
