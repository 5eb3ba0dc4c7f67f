/*
 * Serves legacy CAS-style GitHub paths. The landing endpoint hands the request and auth URL info
 * to the shared federated-authentication landing only when a GitHub auth module is active, and
 * answers 404 otherwise. The icon endpoint streams a PNG from the classpath.
 */
package jetbrains.jetpass.oauth.interactive

import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.Context
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.rest.common.classpathResourceEntity

@Path("/cas/github")
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
class LegacyCasGithubResource {
    @GET
    @Path("/landing")
    fun getLanding(
        @Context request: HttpServletRequest,
        @BeanParam info: AuthUrlInfo
    ): Response {
        // activeID is read once: a non-null ID runs the landing and returns its response, and a
        // null ID falls through to the NotFoundException.
        return XdGithubAuthModule.activeID?.let { FederatedAuthenticationUtil.landFederatedAuthentication(it, request, info) }
            ?: throw NotFoundException("GitHub auth is not enabled or misconfigured")
    }

    /**
     * Overrides the class-level JSON media type so the icon goes out as image/png.
     */
    @GET
    @Path("/icon")
    @Produces("image/png")
    fun getIcon(): Response {
        return Response.ok().classpathResourceEntity("img/git_icon.png").build()
    }
}
