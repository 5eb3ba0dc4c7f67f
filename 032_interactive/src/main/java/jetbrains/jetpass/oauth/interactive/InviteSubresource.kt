/*
 * Accepts invitations backed by password-restore tokens. The POST handler finds the token for the
 * code and sets the chosen password. It then looks up the user from the restore details and builds
 * that user's profile URL for success. All of this runs in one DAO transaction inside
 * GodMode.eval. The GET handler only checks that the code resolves to a token. It redirects to the
 * invite form URL if so, or otherwise to the OAuth2 auth endpoint with an invite-code error.
 */
package jetbrains.jetpass.oauth.interactive

import com.intellij.hub.auth.request.AuthRequestParameter
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.BeanParam
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.oauth2.server.redirectToUri
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.PasswordRestoreException
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordRestoreToken

class InviteSubresource {
    /**
     * The three collaborators are resolved through SpringUtils.bean property delegates instead of
     * constructor injection.
     */
    private val urlProvider by SpringUtils.bean<FrontendURLProvider>(null, false)
    private val daoContainer by SpringUtils.bean<JetPassDAOContainer>(null, false)
    private val urlDAO by SpringUtils.bean<UrlDAO>(null, false)

    @POST
    fun post(
        @FormParam("password") password: String,
        @FormParam("code") code: String,
        @FormParam("rememberMe") rememberMe: Boolean,
        @FormParam("userId") userId: String?,
        @QueryParam("client_id") clientId: String?,
        @Context request: HttpServletRequest
    ): Response {
        return GodMode.eval(
            "Accept invitation",
            urlProvider.getInviteURL(code, clientId, userId, null),
            request
        ) {
            daoContainer.daoTransaction {
                // Unlike the GET handler, no PasswordRestoreException is caught here, so a code
                // that does not resolve or a failed restore leaves the transaction block as an
                // exception.
                val token = XdPasswordRestoreToken.findToken(code)
                val details = token.restorePassword(password)
                // The user is reloaded through userDAO by the uuid carried in the restore details,
                // and that entity is what the profile URL is built from.
                val user = daoContainer.userDAO.get(details.user.uuid)
                val uri = UriBuilder.fromUri(urlDAO.getUserProfileUrl(user)).build()
                success(details, uri, rememberMe)
            }
        }
    }

    @GET
    @Path("/{code:.+}")
    fun checkCodeAndRedirect(
        @PathParam("code") code: String,
        @QueryParam("client_id") clientId: String,
        @QueryParam("userId") userId: String,
        @Context request: HttpServletRequest,
        @BeanParam authUrl: AuthUrlInfo
    ): Response {
        return daoContainer.daoTransaction {
            try {
                // The returned token is discarded; the call only serves to raise
                // PasswordRestoreException when the code does not resolve.
                XdPasswordRestoreToken.findToken(code)
                Response.seeOther(urlProvider.getInviteURL(code, clientId, userId, null)).build()
            } catch (ex: PasswordRestoreException) {
                // On failure the browser goes to the OAuth2 auth endpoint with defaults applied
                // and request_credentials set to DEFAULT, alongside the invalid-invite error.
                val authUri = URI.create(authUrl.oAuth2AuthEndpoint)
                AuthErrors.inviteCodeInvalid().redirectToUri(
                    authUri.withAuthDefaults(),
                    mapOf("request_credentials" to AuthRequestParameter.RequestCredentials.DEFAULT.name)
                )
            }
        }
    }
}
