/*
 * Runs an OAuth 2.0 authorization code login against the account service at the module's url.
 * start sends the browser to the authorization address built by codeFlow with the state id.
 * restoreState recovers the state from the returning request. authenticate exchanges the code for
 * a token, reads the user with that token and turns the answer into JBAUserDetailsImpl. Both flows
 * use the same landing address, and a failure of either network step becomes an
 * AuthenticationException.
 */
package jetbrains.jetpass.auth.module.jba.dnq.ui.login

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.jba.api.user.details.JBAUserDetailsImpl
import jetbrains.jetpass.auth.module.jba.dnq.xd.XdJBAAuthModule
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow.ClientAuth
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl

/**
 * A login at the account service, an OAuth 2.0 server of the hub's kind: its endpoints under
 * /api/rest/oauth2, and the user read from /api/rest/users/me with the token.
 */
class JBAFederatedAuthenticationHandler(
    private val module: XdJBAAuthModule,
    private val client: Client,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<JBAUserDetails> {

    /**
     * Read on each use, so a changed module url applies without a new handler; a trailing slash is
     * dropped, so "a/" gives "a/api/rest".
     */
    private val restUrl get() = module.url.orEmpty().trimEnd('/') + "/api/rest"

    /**
     * Builds a new client and flow on every call; the exchange passes a null state, since there
     * only the redirect address and client id are needed.
     */
    private fun codeFlow(landingUri: URI, state: String?): OAuth2CodeFlow =
        OAuth2Client.builder(client).authServerURI("$restUrl/oauth2").build().codeFlow()
            .state(state).redirectUri(landingUri).clientId(module.clientId).build()

    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response =
        Response.seeOther(codeFlow(state.landingUri, stateId).authUri).build()

    override fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, restoreState: (String) -> State?): State? =
        request.getParameter("state")?.let(restoreState)

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): JBAUserDetails? {
        // A missing code is sent on as an empty string instead of stopping here.
        val code = credentials.request.getParameter("code").orEmpty()
        val token = try {
            // The client secret goes in the Authorization header, an unset secret as an empty
            // string, and only the raw token text is kept.
            codeFlow(credentials.state.landingUri, null).codeHandler.exchange(module.clientSecret.orEmpty(), code, null, ClientAuth.HEADER).rawToken
        } catch (e: OAuth2TokenLoadException) {
            // The exception's message is preferred, with the OAuth error as the fallback text.
            throw AuthenticationException("jba-token-exchange-failed", e.message ?: e.error, e)
        }
        val user = try {
            // The fields parameter asks only for login, name and the profile email with its
            // verified flag, and the answer is read as a generic map.
            client.target(restUrl).path("users/me").queryParam("fields", "login,name,profile(email(email,verified))")
                .request(MediaType.APPLICATION_JSON_TYPE).header(HttpHeaders.AUTHORIZATION, "Bearer $token")
                .get(object : GenericType<Map<String, Any?>>() {})
        } catch (e: WebApplicationException) {
            // HTTP error statuses and processing failures are reported under the same code and
            // message.
            throw AuthenticationException("jba-user-fetch", "Cannot get the account's data: ${e.message}", e)
        } catch (e: ProcessingException) {
            throw AuthenticationException("jba-user-fetch", "Cannot get the account's data: ${e.message}", e)
        }
        // A missing or non-map profile or email leaves email null instead of throwing.
        val email = ((user["profile"] as? Map<*, *>)?.get("email") as? Map<*, *>)
        // An email is set only when the service gives one, and counts as verified only when
        // verified is exactly true, so a missing flag or a string "true" gives unverified.
        return JBAUserDetailsImpl().apply {
            // The details carry this module's API wrapper, so they name the module they came from.
            authModule = container.jetPassAuthModuleDAO.wrapEntity(module)
            // An absent login or name stays null; a value of another type fails the cast.
            login = user["login"] as String?
            fullName = user["name"] as String?
            this.email = (email?.get("email") as String?)?.let { EmailContactImpl(it, email?.get("verified") == true) }
        }
    }

    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(module.getRedirectUri(authUrl))
}
