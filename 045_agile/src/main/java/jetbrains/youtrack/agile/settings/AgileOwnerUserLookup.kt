/*
 * Resolves the owner of a captured Agile entity to a User by calling find on it.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.util.find

private class AgileOwnerUserLookup(private val entity: Entity) : (Agile) -> User {
    public override fun invoke(it: Agile): User {
        // Uses the captured entity, not the argument it, and !! throws if the owner is null.
        return (this.entity as Agile).owner!!.find()
    }
}
