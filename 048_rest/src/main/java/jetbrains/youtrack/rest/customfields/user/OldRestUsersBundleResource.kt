/*
 * Serves a REST resource for user bundles, which are named sets of individual users and user
 * groups. Every handler first requires a logged-in user. Listing and reading filter by, or check,
 * bundle accessibility, while creating, renaming, deleting and changing membership require admin
 * or create-project permission. Handlers resolve bundles, users and groups by name through the
 * private find helpers, which pass each result to assertExist with a shouldExist flag, so one
 * lookup serves both "must exist" and "must not exist yet" checks. Created and updated responses
 * carry the bundle URL built by oldRestBundleService.
 */
package jetbrains.youtrack.rest.customfields.user

import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.customfields.complex.common.RequireBundleIsAccessibleSecurityConstraint
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.customfields.assertHasAdminOrCreateProjectPermission
import jetbrains.youtrack.rest.customfields.oldRestBundleService

import kotlinx.dnq.toXd
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

@Path("/admin/customfield/userBundle")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class OldRestUsersBundleResource : Resource {
    @GET
    fun get(): List<UserFieldBundleRef> {
        IsLoggedInSecurityConstraint.check()
        // The logged-in user is converted to an XdUser so that each bundle's isAccessible can test
        // READ for them; bundles the user cannot read are left out of the list rather than failing
        // the request.
        val user = loggedInUser.toXd<XdUser>()
        return XdUsersBundle.all().asSequence()
                .filter { it.isAccessible(Operation.READ, user) }
                .map { UserFieldBundleRef(it) }
                .toList()
    }

    @GET
    @Path("/{bundleName}")
    fun getBundleName(@PathParam("bundleName") bundleName: String, @QueryParam("plainUserList") plainUserList: Boolean?): UserFieldBundle {
        IsLoggedInSecurityConstraint.check()
        RequireBundleIsAccessibleSecurityConstraint.check(bundleName)
        // Access is checked by name before the lookup; with shouldExist true, a missing bundle is
        // left to assertExist, so the result is asserted non-null.
        val bundle = findUsersBundle(bundleName, true)!!
        // An absent plainUserList query parameter is treated as false.
        return UserFieldBundle(bundle, plainUserList ?: false)
    }

    @PUT
    @Consumes("application/xml")
    fun put(bundle: UserFieldBundle): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val name = bundle.name!!
        // fails if a bundle with this name already exists
        findUsersBundle(name, false)
        val usersBundle = XdUsersBundle.new {
            this.name = name
        }

        // Members are added only after the new bundle exists; each login or group name is looked
        // up with shouldExist true, and the ?.let skips any null result.
        bundle.user?.forEach {
            findUser(it.login, true)?.let { usersBundle.individuals.add(it) }
        }

        bundle.userGroup?.forEach {
            findGroup(it.name, true)?.let { usersBundle.groups.add(it) }
        }
        return created(oldRestBundleService.urlOf(usersBundle))
    }

    @POST
    @Path("/{bundleName}")
    fun postBundleName(@PathParam("bundleName") bundleName: String, @QueryParam("newName") newName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findUsersBundle(bundleName, true)!!
        "newName".isRequired(newName)
        val oldName = bundle.name
        // When newName equals the current name, the uniqueness check is skipped, since it would
        // find this very bundle and fail; the response still reports both names.
        if (newName != oldName) {
            findUsersBundle(newName, false)
            bundle.name = newName
        }
        return updated(oldRestBundleService.urlOf(bundle), oldName, newName)
    }

    @DELETE
    @Path("/{bundleName}")
    fun deleteBundleName(@PathParam("bundleName") bundleName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        return deleted(findUsersBundle(bundleName, true))
    }

    @PUT
    @Path("/{bundleName}/individual/{userName}")
    fun putBundleNameIndividualUserName(@PathParam("bundleName") bundleName: String, @PathParam("userName") userName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findUsersBundle(bundleName, true)!!
        // Rejects a login that is already an individual of this bundle before the user is looked
        // up globally, so adding the same user twice fails on the second call.
        findIndividualUser(bundle, userName, false)
        bundle.individuals.add(findUser(userName, true)!!)
        return created(oldRestBundleService.urlOf(bundle))
    }

    @PUT
    @Path("/{bundleName}/group/{groupName}")
    fun putBundleNameGroupGroupName(@PathParam("bundleName") bundleName: String, @PathParam("groupName") groupName: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findUsersBundle(bundleName, true)!!
        findUserGroup(bundle, groupName, false)
        bundle.groups.add(findGroup(groupName, true)!!)
        return created(oldRestBundleService.urlOf(bundle))
    }

    @DELETE
    @Path("/{bundleName}/individual/{fieldValue}")
    fun deleteBundleNameIndividualFieldValue(@PathParam("bundleName") bundleName: String, @PathParam("fieldValue") fieldValue: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findUsersBundle(bundleName, true)!!
        // The user is searched among this bundle's individuals, not globally, so a login that
        // exists but is not a member fails here; the next line then checks with shouldExist false
        // that no individual with that login remains.
        bundle.individuals.remove(findIndividualUser(bundle, fieldValue, true)!!)
        findIndividualUser(bundle, fieldValue, false)
        return Response.ok().build()
    }

    @DELETE
    @Path("/{bundleName}/group/{fieldValue}")
    fun deleteBundleNameGroupFieldValue(@PathParam("bundleName") bundleName: String, @PathParam("fieldValue") fieldValue: String): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasAdminOrCreateProjectPermission()
        val bundle = findUsersBundle(bundleName, true)!!
        // Same pattern as individual removal: the group must be a member, and afterward no group
        // with that name may remain in the bundle.
        bundle.groups.remove(findUserGroup(bundle, fieldValue, true)!!)
        findUserGroup(bundle, fieldValue, false)
        return Response.ok().build()
    }

    private fun findUsersBundle(bundleName: String, shouldExist: Boolean): XdUsersBundle? {
        // Matches the exact name with eq and takes the first result from firstOrNull.
        val xdBundle = XdUsersBundle.filter { it.name.eq(bundleName) }.firstOrNull()
        assertExist("Users bundle", xdBundle?.entity, bundleName, shouldExist)
        return xdBundle
    }

    private fun findIndividualUser(bundle: XdUsersBundle, login: String, shouldExist: Boolean): XdUser? {
        // Searches only this bundle's own individuals, which is what lets callers test bundle
        // membership rather than whether the user exists at all.
        val xdUser = bundle.individuals.filter { it.login.eq(login) }.firstOrNull()
        assertExist("User", xdUser?.entity, login, shouldExist)
        return xdUser
    }

    private fun findUserGroup(bundle: XdUsersBundle, groupName: String, shouldExist: Boolean): XdUserGroup? {
        val xdUserGroup = bundle.groups.filter { it.name.eq(groupName) }.firstOrNull()
        assertExist("Group", xdUserGroup?.entity, groupName, shouldExist)
        return xdUserGroup
    }

    private fun findUser(login: String, shouldExist: Boolean): XdUser? {
        // A global lookup by login, used when adding members; bundle membership is checked
        // separately by findIndividualUser.
        val result = XdUser.findUser(login)
        assertExist("User", result?.entity, login, shouldExist)
        return result
    }

    private fun findGroup(name: String, shouldExist: Boolean): XdUserGroup? {
        val group = XdUserGroup.find(name)
        assertExist("Group", group?.entity, name, shouldExist)
        return group
    }
}
