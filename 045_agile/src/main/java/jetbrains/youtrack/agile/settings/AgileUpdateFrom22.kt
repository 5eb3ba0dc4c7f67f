/*
 * Maps an Agile to its visibleFor user group passed through findSecured, or to null when
 * visibleFor is unset.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistent.security.UserGroup
import jetbrains.youtrack.gaprest.db.util.findSecured

private object AgileUpdateFrom22 : (Agile) -> UserGroup? {
    override fun invoke(it: Agile) = it.visibleFor?.let { it.findSecured() }
}
