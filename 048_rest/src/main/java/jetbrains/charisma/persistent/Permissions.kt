/*
 * Keeps only the issues a user may read, checking each one for READ access.
 */
package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/** Filters issues down to those a user may read. */
class Permissions {
    fun apply(user: Entity, issues: Iterable<Entity>): Iterable<Entity> {
        val xdUser = user.toXd<XdUser>()
        // The filter is eager: the result is a new list, and an empty input gives an empty one.
        return issues.filter { it.toXd<XdIssue>().isAccessible(Operation.READ, xdUser) }
    }
}

val permissions = Permissions()
