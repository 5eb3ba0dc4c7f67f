package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.user.User
import jetbrains.gap.resource.Entity

/**
 * Ignores its argument and looks up the owner of the captured entity; throws if that owner is
 * null.
 */
private class AgileOwnerUserLookup(private val entity: Entity) : (Agile) -> User {
    public override fun invoke(it: Agile): User {
        return User.find((this.entity as Agile).owner!!)
    }
}
