/*
 * Exposes roles over REST under /roles, on top of the generic mutable DAO resource, and sends
 * every operation to the role DAO taken from the api object. The top-level merge endpoint folds
 * the posted roles into one result. Each role also gets an entity subresource that resolves the
 * role lazily, links its permissions for listing, adding and removing, and offers endpoints to
 * reset permissions and to add or remove a service's permissions. Each endpoint runs its DAO call
 * inside restDAOAction with the current request.
 */
package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassRoleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.LinkDAO
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.restDAOAction
import jetbrains.jetpass.rest.dto.PermissionJSON
import jetbrains.jetpass.rest.dto.RoleJSON
import jetbrains.jetpass.rest.dto.ServiceJSON

@OAuth
@Path("/roles")
class RoleDAOResource() : MutableDAOResource<Role, RoleJSON, RoleDAO>() {

    /**
     * Computed through the getter on each access rather than stored, so it always reflects the api
     * object's current role DAO.
     */
    override val dao: JetPassRoleDAO
        get() = api.roleDAO

    /**
     * The posted array is wrapped lazily as an Iterable, and key, name and description are passed
     * through unchanged, nulls included, when the query parameters are absent.
     */
    @POST
    @Path("/merge")
    @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
    fun merge(@QueryParam("key") key: String?,
              @QueryParam("name") name: String?,
              @QueryParam("description") description: String?,
              @Context request: HttpServletRequest,
              body: Array<RoleJSON>): RoleJSON = restDAOAction(request) { dao.merge(body.asSequence().asIterable(), key, name, description) }

    /**
     * The key is not used here; the subresource keeps only the resolver and looks the role up when
     * an endpoint calls resolveEntity.
     */
    override fun createEntitySubResource(key: String, resolve: () -> Role): RoleDAOEntitySubresource = RoleDAOEntitySubresource(resolve)

    @OAuth
    inner class RoleDAOEntitySubresource(resolve: () -> Role) : MutableDAOResource<Role, RoleJSON, RoleDAO>.MutableDAOEntitySubresource(resolve) {
        override val links: List<LinkDAOSubresource<*, *>> = listOf(
                object : LinkDAOSubresource<Permission, PermissionJSON>("Permission") {
                    // Permissions are keyed by their id, and adding or removing one goes through
                    // the role DAO instead of changing the role's permissions collection directly.
                    override val linkDAO = object : LinkDAO<Role, Permission, PermissionJSON>() {
                        override fun Role.getChildren(request: HttpServletRequest): Iterable<Permission> = permissions
                        override fun Permission.getChildKey(): String = id
                        override fun Role.addChild(child: Permission, request: HttpServletRequest): Permission = dao.addPermission(this, child)
                        override fun Role.removeChild(child: Permission, request: HttpServletRequest) = dao.removePermission(this, child)
                    }
                }
        )

        @POST
        @Path("/reset")
        @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
        fun reset(requestBody: ServiceJSON, @Context request: HttpServletRequest): RoleJSON = restDAOAction(request) {
            // apply yields the resolved role rather than the DAO call's result, so the response
            // serializes that role object after resetPermissions has run on its id.
            resolveEntity().apply {
                dao.resetPermissions(id, requestBody.id)
            }
        }

        @POST
        @Path("/servicepermissions")
        @Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
        fun addOrRemovePermissionsOfService(@QueryParam("add") add: Boolean?,
                                            @QueryParam("remove") remove: Boolean?,
                                            @Context request: HttpServletRequest,
                                            requestBody: ServiceJSON): RoleJSON = restDAOAction(request) {
            resolveEntity().apply {
                // add takes precedence when both flags are true; when neither is true, nothing
                // changes and the role is returned as it was. A service body without an id is
                // passed on as an empty string.
                if (add == true) {
                    dao.addServicePermissions(id, requestBody.id ?: "")
                } else if (remove == true) {
                    dao.removeServicePermissions(id, requestBody.id ?: "")
                }
            }
        }
    }
}
