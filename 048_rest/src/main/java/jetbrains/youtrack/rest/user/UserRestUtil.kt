/*
 * Helpers shared by the user REST resources: permission checks that throw ForbiddenException,
 * lookup of a sharing group from a request parameter, filtering of users by group, role, project
 * and permission, and the REST URL of a user. The permission checks read the current user from
 * xdLoggedInUser, so they only make sense inside a request with a logged-in user. getFilteredUsers
 * relies on getUserRolesLegacy for its role and project filters.
 */
package jetbrains.youtrack.rest.user

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.persistent.security.XdUserRole
import jetbrains.youtrack.rest.assertExist

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains

import webr.framework.url.UrlUtil

/**
 * Names of the request parameters, passed to getShareGroup so that a "not found" error names the
 * parameter that held the unknown group.
 */
const val visibleForGroupName = "visibleForGroup"
const val updatableByGroupName = "updatableByGroup"

fun assertCanReadProfile(targetUser: XdUser) {
    if (!userProfileService.isProfileAccessible(Operation.READ, targetUser)) {
        throw ForbiddenException("User not found or you have no permission to read user.")
    }
}

/**
 * With no project, only the global permission is checked. With a project, an archived project is
 * rejected first unless the user holds ADMIN_UPDATE_APP, and only then is the permission checked
 * inside that project.
 */
fun assertHasPermission(permission: Permission, project: XdProject? = null) {
    if (project == null) {
        if (!xdLoggedInUser.hasPermission(permission)) {
            throw ForbiddenException("You have no permission to ${permission.lowercasedHumanizedName}.")
        }
    } else {
        if (project.archived && !xdLoggedInUser.hasPermission(Permission.ADMIN_UPDATE_APP)) {
            throw ForbiddenException("Project ${project.shortName} is archived.")
        }
        if (!xdLoggedInUser.hasPermissionInProject(permission, project)) {
            throw ForbiddenException("In project ${project.shortName} you have no permission to ${permission.lowercasedHumanizedName}.")
        }
    }
}

/**
 * A null or empty name returns null with no permission check at all. Any other name needs
 * SHARE_WATCH_FOLDER and an existing group, so a sharing change can fail here before anything is
 * saved.
 */
fun getShareGroup(parameterName: String, name: String?): XdUserGroup? {
    if (name != null && name.isNotEmpty()) {
        assertHasPermission(Permission.SHARE_WATCH_FOLDER)
        val group = XdUserGroup.find(name)
        assertExist(parameterName, group, name, true)
        return group
    }
    return null
}

fun getFilteredUsers(group: XdUserGroup?, role: XdRole?, project: XdProject?, permission: Permission?): Sequence<XdUser> {
    // If the role does not grant the permission, no user can match both filters, so the query is
    // skipped.
    if (role != null && permission != null && !role.hasPermission(permission)) {
        return emptySequence()
    }

    val users = (group?.aggregatedUsers ?: XdUser.allUsers).asSequence()
    // A role filter takes precedence, and once a role is given the permission is not checked per
    // user. For example, role R that grants P plus permission P filters only on holding R; the
    // early return has already covered R lacking P.
    return if (role != null) {
        if (project != null) {
            users.filter { getUserRolesLegacy(it).any { userRole -> userRole.role == role && userRole.projects.contains(project) } }
        } else {
            users.filter { getUserRolesLegacy(it).any { userRole -> userRole.role == role } }
        }
    } else if (permission != null) {
        if (project != null) {
            users.filter { it.hasPermissionInProject(permission, project) }
        } else {
            users.filter { it.hasPermission(permission) }
        }
    } else if (project != null) {
        // With only a project, a user matches if any of their role assignments, direct or through
        // a group, includes that project.
        users.filter { getUserRolesLegacy(it).any { userRole -> userRole.projects.contains(project) } }
    } else {
        users
    }
}

fun getUserRolesLegacy(user: XdUser): Iterable<XdUserRole> {
    // Joins the roles assigned directly with the roles inherited through each group, then sorts
    // them by role name. The same role can appear more than once.
    return (user.userRoles.asIterable() + user.groups.asIterable().flatMap { it.userRoles.asIterable() }).sortedBy { it.role.name }
}

fun getUserUrl(
        userLogin: String): UrlUtil.Url {
    return UrlUtil.getRestPathUri("admin", "user").addPathElements(userLogin).addQueryParameters()
}
