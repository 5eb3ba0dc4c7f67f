/*
 * Plugs Google into the federated login flow. start redirects the browser to Google's
 * authorization URI and uses the state id as the OAuth state. restoreState finds that id again in
 * the callback's state parameter, and authenticate exchanges the callback's code for
 * GoogleUserDetails. Both start and authenticate use the landing URI from the stored state, so the
 * redirect URI matches.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer

class GoogleFederatedAuthenticationHandler(
    private val xdAuthModule: XdGoogleAuthModule,
    private val api: GoogleAPI,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<GoogleUserDetails> {
    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        val startURI = api.getCodeFlow(xdAuthModule, state.landingUri, stateId).authUri
        // A 303 See Other response makes the browser issue a GET to Google.
        return Response.seeOther(startURI).build()
    }

    override fun restoreState(
        request: HttpServletRequest,
        authUrl: AuthUrl,
        restoreState: (String) -> State?
    ): State? {
        val stateKey = request.getParameter(STATE)
        // A request without a state parameter yields null without calling restoreState.
        return stateKey?.let(restoreState)
    }

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): GoogleUserDetails? {
        // A missing code is sent as an empty string rather than null, leaving the failure to the
        // token exchange.
        val code = credentials.request.getParameter(CODE).orEmpty()
        return api.getUserDetail(xdAuthModule, credentials.state.landingUri, code, container)
    }

    override fun getReturnUri(authUrl: AuthUrl): URI =
        URI.create(xdAuthModule.getRedirectUri(authUrl))

    companion object {
        val STATE = "state"
        val CODE = "code"
    }
}
