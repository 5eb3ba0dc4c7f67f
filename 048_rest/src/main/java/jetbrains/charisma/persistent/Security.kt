package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** Answers which projects a user may work in, and keeps group membership. */
class Security {
    /**
     * The projects in which the user has the permission; with [all] set, every project (for those
     * who read the application's settings).
     */
    fun getProjects(user: Entity, permission: Permission, all: Boolean): Iterable<Entity> {
        val xdUser = user.toXd<XdUser>()
        // With all set, the permission is never checked. toList runs the query now, so the result
        // does not follow later changes to projects.
        return XdProject.all().asSequence()
                .filter { all || xdUser.hasPermissionInProject(permission, it) }
                .map { it.entity }.toList()
    }

    /** The projects in which the user has the permission, in no order; archived ones only with [includeArchived]. */
    fun getProjectsUnordered(user: Entity, permission: Permission, includeArchived: Boolean): Iterable<Entity> {
        val xdUser = user.toXd<XdUser>()
        // Archived projects are dropped before the permission is checked.
        return XdProject.all().asSequence()
                .filter { (includeArchived || !it.archived) && xdUser.hasPermissionInProject(permission, it) }
                .map { it.entity }.toList()
    }

    fun addUserToUserGroup(user: Entity, group: Entity) {
        val xdGroup = group.toXd<XdUserGroup>()
        // Membership in the all-users group is never stored, since every user is in that group
        // already.
        if (!xdGroup.allUsersGroup) user.toXd<XdUser>().groups.add(xdGroup)
    }

    fun removeUserFromUserGroup(user: Entity, group: Entity) {
        // There is no all-users check here; addUserToUserGroup never adds that group.
        user.toXd<XdUser>().groups.remove(group.toXd())
    }
}

val security = Security()
