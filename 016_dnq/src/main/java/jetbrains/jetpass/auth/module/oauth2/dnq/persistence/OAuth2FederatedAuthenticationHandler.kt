/*
 * Drives one module's OAuth 2.0 login over two browser requests through OAuth2API. start redirects
 * to the authorization endpoint carrying the state id, and restoreState finds the saved State
 * again from the returned state parameter. authenticate turns the returned code into user details,
 * reusing the state's landing URI as the redirect URI.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.persistence

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.oauth2.dnq.client.OAuth2API
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer

/**
 * A login at the module's OAuth 2.0 server: the browser is sent to its authorization endpoint with
 * the state id, and the code it comes back with is exchanged for a token to read the user with.
 */
class OAuth2FederatedAuthenticationHandler(
    private val module: XdOAuth2AuthModule,
    private val api: OAuth2API,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<OAuth2UserDetails> {

    /**
     * The redirect is 303 See Other, so the browser follows it with a GET.
     */
    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response =
        Response.seeOther(api.getCodeFlow(module, state.landingUri, stateId).authUri).build()

    /**
     * With no state parameter, the result is null and restoreState is never called.
     */
    override fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, restoreState: (String) -> State?): State? =
        request.getParameter("state")?.let(restoreState)

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): OAuth2UserDetails? {
        // An error parameter from the server, such as a refused consent, ends the login with its
        // description or, lacking one, the error code.
        credentials.request.getParameter("error")?.let {
            throw AuthenticationException("oauth2-auth-denied", credentials.request.getParameter("error_description") ?: it)
        }
        // A missing code is passed on as an empty string.
        return api.getUserDetails(module, credentials.state.landingUri, credentials.request.getParameter("code").orEmpty(), container)
    }

    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(module.getRedirectUri(authUrl))
}
