package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/**
 * Entry points that take raw stored entities and wrap them as Xd types. The three-argument
 * hasPermission asks about one project, or about any project when none is given.
 */
object UserImpl {
    /** The user with this login; null when there is none. */
    @JvmStatic
    fun findUser(login: String): Entity? = XdUser.findUser(login)?.entity

    /** Whether the user has the permission in some project (or everywhere). */
    fun hasPermission(permission: Permission, user: Entity): Boolean = user.toXd<XdUser>().hasPermission(permission)

    /** Whether the user is the guest, the user of those who have not logged in. */
    fun isGuest(user: Entity): Boolean = user.toXd<XdUser>().isGuest

    /** Whether the user has the permission in the project; with no project, as [hasPermission] without one. */
    fun hasPermission(permission: Permission, project: Entity?, user: Entity): Boolean =
            if (project == null) hasPermission(permission, user) else user.toXd<XdUser>().hasPermissionInProject(permission, project.toXd<XdProject>())
}
