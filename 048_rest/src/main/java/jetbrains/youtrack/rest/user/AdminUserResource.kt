/*
 * Offers admin REST operations on users under /admin/user: paged search by group, role, project or
 * permission, reading one user's profile, groups and roles, creating or updating users, and
 * changing group membership. Every method first checks that the caller is logged in, then asserts
 * the permissions it needs before touching data. Logins in the path become XdUser objects through
 * the userByLogin transformer, while the create and update paths take the raw login string. Calls
 * that create users or change group membership wait for the permission cache to be recalculated
 * before replying, so a following request sees the new rights.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.xdAllUsersGroup
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.RestUtil
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.Permission.*
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.group.UserGroupRef
import jetbrains.youtrack.rest.role.getRoleByName
import jetbrains.youtrack.rest.user.beans.UserBean
import jetbrains.youtrack.rest.user.beans.UserRef
import jetbrains.youtrack.rest.user.beans.UserRole

import kotlinx.dnq.query.toList

import org.springframework.stereotype.Component

@Component
@Path("/admin/user")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class AdminUserResource : Resource {
    @GET
    fun get(@QueryParam("group") group: String?, @QueryParam("role") role: String?, @QueryParam("project") project: String?, @QueryParam("permission") permission: String?, @QueryParam("start") start: Int?): List<UserRef> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(READ_USER)
        // Filters through find, sorts by login, then skips start users and keeps at most 10; a
        // null start counts as 0, so start=20 yields the 21st to 30th users.
        return find(group, role, project, permission)
                .sortedBy { it.login }
                .drop(start ?: 0).take(10)
                .toList()
                .map { UserRef(it) }
    }


    @GET
    @Path("/{login}")
    fun getByLogin(@Transformer("userByLogin") @PathParam("login") user: XdUser): UserBean {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(READ_USER)
        // All three permissions are required, and the first failed assertion ends the call.
        assertHasPermission(READ_NOT_OWN_PROFILE)
        assertHasPermission(READ_PROFILE)

        return UserBean(user)
    }

    @PUT
    @Path("/{login}")
    fun createUser(@PathParam("login") login: String,
                   @QueryParam("fullName") fullName: String?,
                   @QueryParam("email") email: String?,
                   @QueryParam("jabber") jabber: String?,
                   @QueryParam("password") password: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(CREATE_USER, null)
        val user = XdUser.new {
            this.login = login
            // A missing password is replaced by a generated one, and a missing full name falls
            // back to the login.
            this.password = password ?: PasswordGenerator.generate()
            this.fullName = fullName ?: login
            this.email = email
            this.jabberAccountName = jabber
        }
        user.fixLogin()
        RestUtil.waitForPermissionCacheRecalculation()
        // The created URL is built from user.login after fixLogin has run, not from the login
        // argument.
        return created(getUserUrl(user.login))
    }

    @POST
    fun post(@QueryParam("login") login: String,
             @QueryParam("fullName") fullName: String?,
             @QueryParam("email") email: String?,
             @QueryParam("jabber") jabber: String?): UserBean {
        IsLoggedInSecurityConstraint.check()

        // The lookup decides which permission is needed: CREATE_USER when no user has this login,
        // UPDATE_USER when one exists.
        val existingUser = XdUser.findUser(login)
        if (existingUser == null) {
            assertHasPermission(CREATE_USER, null)
        } else {
            assertHasPermission(UPDATE_USER, null)
        }

        val user = existingUser ?: XdUser.new {
            this.login = login
            this.email = email
            this.password = PasswordGenerator.generate()
            this.fullName = fullName ?: login
        }

        // A null or empty value leaves the stored field as it is, so this endpoint cannot clear a
        // field; for a new user these steps only repeat what the constructor set, except jabber,
        // which is set only here.
        if (!fullName.isNullOrEmpty()) {
            user.fullName = fullName
        }

        if (!email.isNullOrEmpty()) {
            user.email = email
        }

        if (!jabber.isNullOrEmpty()) {
            user.jabberAccountName = jabber
        }

        // Changes are flushed before the bean is built from the user.
        flush()
        return UserBean(user)
    }

    @GET
    @Path("/{login}/group")
    fun getUserGroups(@Transformer("userByLogin") @PathParam("login") user: XdUser): List<UserGroupRef> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(READ_USER)
        assertHasPermission(READ_USERGROUP)

        // The all-users group is appended after the user's own groups, so it is always the last
        // entry.
        return (user.groups.toList() + xdAllUsersGroup).map { UserGroupRef(it) }
    }

    @POST
    @Path("/{login}/group/{group}")
    fun addUserToGroup(@Transformer("userByLogin") @PathParam("login") user: XdUser,
                       @PathParam("group") group: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(UPDATE_USER, null)
        assertHasPermission(READ_USERGROUP, null)

        val ug = getGroupByName(group)
        security.addUserToUserGroup(user.entity, ug.entity)
        RestUtil.waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

    @DELETE
    @Path("/{login}/group/{group}")
    fun removeUserFromGroup(@Transformer("userByLogin") @PathParam("login") user: XdUser,
                            @PathParam("group") group: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(UPDATE_USER)
        assertHasPermission(READ_USERGROUP)

        val ug = getGroupByName(group)
        security.removeUserFromUserGroup(user.entity, ug.entity)
        RestUtil.waitForPermissionCacheRecalculation()
        return Response.ok().build()
    }

    @GET
    @Path("/{login}/role")
    fun getLoginRole(@Transformer("userByLogin") @PathParam("login") user: XdUser): List<UserRole> {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(READ_USER)
        assertHasPermission(READ_ROLE)

        // Each legacy role membership becomes a UserRole holding the role name and the list of its
        // projects.
        return getUserRolesLegacy(user)
                .map { roleMember -> UserRole(roleMember.role.name, roleMember.projects.toList()) }
    }

    private fun find(group: String?, role: String?, project: String?, permission: String?): Sequence<XdUser> {
        // A null or empty filter argument is passed on as null instead of being resolved.
        val userGroup = if (group.isNullOrEmpty()) null else getGroupByName(group)
        val userRole = if (role.isNullOrEmpty()) null else getRoleByName(role)
        // If findByKey returns null, the !! throws a NullPointerException.
        val userProject = if (project.isNullOrEmpty()) null else XdProject.findByKey(project)!!
        // The permission string must match a Permission constant name exactly, including case.
        val userPermission = if (permission.isNullOrEmpty()) null else Permission.valueOf(permission)
        return getFilteredUsers(userGroup, userRole, userProject, userPermission)
    }
}
