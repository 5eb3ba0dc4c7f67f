/*
 * Implements EditComponent for one entity. The access check defers to the current entity when it
 * is Secured. doApply copies the body onto doGet's result with updateFrom, or answers 404 when
 * doGet returns null.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured

interface EntityUpdater<Type : Entity> : EditComponent<Type>, ReadEntityComponent<Type> {

    override fun doApply(entity: Type): Type {
        val current = doGet()
        if (current != null) {
            current.updateFrom(entity)
            return current
        }
        throw NotFoundException()
    }

    override fun assertUpdateAccess() {
        val current = doGet()
        if (current is Secured) {
            current.assertUpdateAccess()
        }
    }
}
