package jetbrains.jetpass.rest.api

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.dnq.rest.AuthModuleRestPlugin
import jetbrains.jetpass.auth.module.dnq.rest.OperationNotFoundPluginException
import jetbrains.jetpass.dao.dnq.api.authority.module.JetPassAuthModuleDAO
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.MutableDAOResource
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.spring.SpringUtils

/**
 * The auth modules: listed, read, created, changed and deleted; the JSON of a module names its kind
 * by "type" (e.g. "JiraAuthModule"). A module kind's own operations are posted to the module's
 * address and run by the kind's plug-in.
 */
@OAuth
@Path("/authmodules")
class AuthModuleDAOResource : MutableDAOResource<AuthModule, AuthmoduleJSON, JetPassAuthModuleDAO>() {
    override val dao: JetPassAuthModuleDAO get() = api.jetPassAuthModuleDAO

    /**
     * Every entity address gets AuthModuleSubresource, so each module has the operation route.
     */
    override fun createEntitySubResource(key: String, resolve: () -> AuthModule): MutableDAOEntitySubresource = AuthModuleSubresource(resolve)

    @OAuth
    inner class AuthModuleSubresource(resolve: () -> AuthModule) : MutableDAOEntitySubresource(resolve) {
        /** Runs the operation of the module's kind (e.g. the built-in module's requirePasswordChange) with the JSON body as its parameter. */
        @POST
        @Path("/{operation}")
        @Produces("application/json;charset=UTF-8")
        fun operation(@PathParam("operation") operation: String, @Context request: HttpServletRequest, body: String?): Response {
            val module = resolveEntity()
            val result = daoAction {
                // The first plug-in bean whose type matches the module runs the operation. If none
                // matches, OperationNotFoundPluginException names the module's class and the
                // operation. The cast is unchecked, but isInstance has already matched the type.
                @Suppress("UNCHECKED_CAST")
                val plugin = SpringUtils.getSpringContext().getBeansOfType(AuthModuleRestPlugin::class.java).values
                    .firstOrNull { it.type.isInstance(module) } as AuthModuleRestPlugin<AuthModule>?
                    ?: throw OperationNotFoundPluginException(module.javaClass.simpleName, operation)
                // A missing or blank body passes null as the parameter. Any other body is parsed
                // as a JSON tree.
                plugin(request, module, operation, body?.takeIf { it.isNotBlank() }?.let { objectMapper.readTree(it) })
            }
            return Response.ok(result).build()
        }
    }
}
