/*
 * Lists the saved searches a user owns by scanning every saved search and keeping those whose
 * owner's entity equals the given user, as a list.
 */
package jetbrains.charisma.smartui.watchFolder

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

object SavedQueryImpl {
    /** The saved searches the user owns. */
    @JvmStatic
    fun getOwn(user: Entity): Iterable<Entity> =
            XdSavedQuery.all().asSequence().filter { it.owner.entity == user }.map { it.entity }.toList()
}
