/*
 * Answers read-only JSON queries about how a role or permission could be granted in a project to a
 * user, a group or a service. Each of the six GET handlers resolves three path IDs through DAOs on
 * the API bean and passes each result through checkExists. It then hands the entities to a newly
 * built AccessGranter and serializes the returned option list with a field query built from the
 * request. The class-level OAuth and Transactional annotations apply to every handler, so lookups
 * and serialization run within one annotated call.
 */
package jetbrains.jetpass.rest.api.access

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context

import jetbrains.jetpass.dao.access.view.AccessGranter
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.common.Transactional
import jetbrains.jetpass.rest.dto.AccessGrantOptionListJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path("/accessview")
@Produces("application/json;charset=UTF-8")
@OAuth
@Transactional
class AccessviewResource {
    /**
     * Spring beans obtained through SpringUtils.bean() delegates; api supplies every entity
     * lookup, while daoContainer and permissionCache are used only to build the granter.
     */
    private val api: API by SpringUtils.bean()
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean()
    private val permissionCache: PermissionCache by SpringUtils.bean()

    // A fresh granter is built on every access
    private val accessGranter: AccessGranter
        get() = AccessGranter(daoContainer, permissionCache)

    /**
     * The segments after the project ID pick the subject kind (users, groups, services) and the
     * target kind (roles, permissions), giving six handlers in all.
     */
    @GET
    @Path("/grantoptions/projects/{projectID}/users/{userID}/roles/{roleID}")
    fun get_GrantoptionsProjectsProjectIDUsersUserIDRolesRoleID(@PathParam("projectID") projectID: String, @PathParam("userID") userID: String, @PathParam("roleID") roleID: String, @Context request: HttpServletRequest): AccessGrantOptionListJSON {
        // Lookups run in a fixed order, project first, then subject, then role, and each goes
        // through checkExists before the granter receives it.
        val project = api.projectDAO[projectID].checkExists()
        val user = api.userDAO[userID].checkExists()
        val role = api.roleDAO[roleID].checkExists()
        // Since accessGranter is a getter, this call creates its own granter, and asJSON receives
        // a RequestFieldQuery wrapping this servlet request.
        return accessGranter.forUser(user, project, role).asJSON(RequestFieldQuery(request))
    }

    @GET
    @Path("/grantoptions/projects/{projectID}/users/{userID}/permissions/{permissionID}")
    fun get_GrantoptionsProjectsProjectIDUsersUserIDPermissionsPermissionID(@PathParam("projectID") projectID: String, @PathParam("userID") userID: String, @PathParam("permissionID") permissionID: String, @Context request: HttpServletRequest): AccessGrantOptionListJSON {
        val project = api.projectDAO[projectID].checkExists()
        val user = api.userDAO[userID].checkExists()
        val permission = api.permissionDAO[permissionID].checkExists()
        // This calls the same forUser name as the role handler; the overload is chosen by the
        // static type of permission.
        return accessGranter.forUser(user, project, permission).asJSON(RequestFieldQuery(request))
    }

    @GET
    @Path("/grantoptions/projects/{projectID}/groups/{groupID}/roles/{roleID}")
    fun get_GrantoptionsProjectsProjectIDGroupsGroupIDRolesRoleID(@PathParam("projectID") projectID: String, @PathParam("groupID") groupID: String, @PathParam("roleID") roleID: String, @Context request: HttpServletRequest): AccessGrantOptionListJSON {
        val project = api.projectDAO[projectID].checkExists()
        // Only the two group handlers look up entities through userGroupDAO.
        val userGroup = api.userGroupDAO[groupID].checkExists()
        val role = api.roleDAO[roleID].checkExists()
        return accessGranter.forGroup(userGroup, project, role).asJSON(RequestFieldQuery(request))
    }

    @GET
    @Path("/grantoptions/projects/{projectID}/groups/{groupID}/permissions/{permissionID}")
    fun get_GrantoptionsProjectsProjectIDGroupsGroupIDPermissionsPermissionID(@PathParam("projectID") projectID: String, @PathParam("groupID") groupID: String, @PathParam("permissionID") permissionID: String, @Context request: HttpServletRequest): AccessGrantOptionListJSON {
        val project = api.projectDAO[projectID].checkExists()
        val userGroup = api.userGroupDAO[groupID].checkExists()
        val permission = api.permissionDAO[permissionID].checkExists()
        // Like the group role handler, except that forGroup receives a permission, so the same
        // overload rule applies.
        return accessGranter.forGroup(userGroup, project, permission).asJSON(RequestFieldQuery(request))
    }

    @GET
    @Path("/grantoptions/projects/{projectID}/services/{serviceID}/roles/{roleID}")
    fun get_GrantoptionsProjectsProjectIDServicesServiceIDRolesRoleID(@PathParam("projectID") projectID: String, @PathParam("serviceID") serviceID: String, @PathParam("roleID") roleID: String, @Context request: HttpServletRequest): AccessGrantOptionListJSON {
        val project = api.projectDAO[projectID].checkExists()
        // Services come from serviceDAO, and forService takes its arguments in the same subject,
        // project, target order as forUser and forGroup.
        val service = api.serviceDAO[serviceID].checkExists()
        val role = api.roleDAO[roleID].checkExists()
        return accessGranter.forService(service, project, role).asJSON(RequestFieldQuery(request))
    }

    @GET
    @Path("/grantoptions/projects/{projectID}/services/{serviceID}/permissions/{permissionID}")
    fun get_GrantoptionsProjectsProjectIDServicesServiceIDPermissionsPermissionID(@PathParam("projectID") projectID: String, @PathParam("serviceID") serviceID: String, @PathParam("permissionID") permissionID: String, @Context request: HttpServletRequest): AccessGrantOptionListJSON {
        val project = api.projectDAO[projectID].checkExists()
        val service = api.serviceDAO[serviceID].checkExists()
        val permission = api.permissionDAO[permissionID].checkExists()
        // The last of the six handlers follows the same sequence of three checked lookups, one
        // granter call and JSON serialization.
        return accessGranter.forService(service, project, permission).asJSON(RequestFieldQuery(request))
    }
}
