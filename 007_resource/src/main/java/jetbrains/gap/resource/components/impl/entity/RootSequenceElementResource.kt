/*
 * Serves one element of a root entity sequence as a JSON resource, handing access checks, deletion
 * and creation to the parent sequence resource.
 */
package jetbrains.gap.resource.components.impl.entity

import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.components.impl.SingleEditableValueResource

@Produces(MediaType.APPLICATION_JSON)
open class RootSequenceElementResource<Type : Entity>(entity: Type, val parent: RootEntitySequenceResource<Type>) : SingleEditableValueResource<Type>(entity) {
    override fun assertDeleteAccess() {
        parent.assertDeleteAccess(doGet())
    }

    override fun assertReplaceAccess() {
        // Replacing removes the current element, so it needs delete access on that element as well
        // as update access on the sequence.
        assertDeleteAccess()
        parent.assertUpdateAccess()
    }

    // Replacing an element deletes the current one and creates the new value in its place
    override fun doSet(value: Type?): Type? {
        doGet()?.let { oldValue ->
            parent.doDelete(oldValue)
        }
        // A null value only deletes the element, and null is returned.
        value?.let {
            return parent.doApply(it)
        }
        return null
    }
}
