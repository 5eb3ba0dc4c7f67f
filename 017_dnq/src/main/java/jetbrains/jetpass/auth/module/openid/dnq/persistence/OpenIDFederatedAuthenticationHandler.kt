/*
 * Drives one module's OpenID login over two browser requests through OpenIdConsumer. start
 * discovers the provider, builds the authentication request with a return URL of the landing URI
 * plus the state id, and redirects there. restoreState recovers the State from that parameter.
 * authenticate discovers again and hands the full returned URL and parameters to verifyResponse.
 * Discovery failures become OpenIDAuthenticationException.
 */
package jetbrains.jetpass.auth.module.openid.dnq.persistence

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.openid.dnq.ui.login.OpenIDAuthenticationException
import jetbrains.jetpass.auth.module.openid.dnq.ui.login.OpenIdConsumer
import jetbrains.jetpass.auth.module.openid.dnq.xd.XdOpenIDAuthModule
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import org.openid4java.OpenIDException

/**
 * A login at the module's OpenID provider: the browser is sent there with an attribute exchange
 * request, and comes back to the return address (with the state id) with the provider's assertion.
 */
class OpenIDFederatedAuthenticationHandler(
    private val module: XdOpenIDAuthModule,
    private val consumer: OpenIdConsumer,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<OpenIDUserDetails> {

    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response {
        // queryParam adds state to any query the landing URI already has.
        val returnUrl = UriBuilder.fromUri(state.landingUri).queryParam(STATE, stateId).build().toString()
        val destination = try {
            // Discovery runs against the module's settings on each start and each return; this
            // handler keeps nothing between them.
            consumer.buildRequest(consumer.discover(module), module, returnUrl)
        } catch (e: OpenIDException) {
            throw OpenIDAuthenticationException.authFailed(e)
        }
        return Response.seeOther(URI.create(destination)).build()
    }

    override fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, restoreState: (String) -> State?): State? =
        request.getParameter(STATE)?.let(restoreState)

    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): OpenIDUserDetails? {
        val request = credentials.request
        // The URL is rebuilt with its query string, since the response is checked against the
        // return URL it was sent to.
        val receivingUrl = request.requestURL.toString() + (request.queryString?.let { "?$it" } ?: "")
        val discovered = try {
            consumer.discover(module)
        } catch (e: OpenIDException) {
            throw OpenIDAuthenticationException.authFailed(e)
        }
        return consumer.verifyResponse(discovered, module, receivingUrl, request.parameterMap, container)
    }

    /**
     * The return address is keyed by the module's uuid.
     */
    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(authUrl.getFederatedReturnURL(module.uuid))

    companion object {
        // Shared by start and restoreState, so the parameter written is the one read.
        const val STATE = "state"
    }
}
