package jetbrains.jetpass.auth.module.dnq.authentication

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response

/**
 * A login at an outside provider: start sends the browser there, the provider sends it back to the
 * return address, where the kept state is restored and the returned request is checked.
 */
interface FederatedAuthenticationHandler<out T> : AuthenticationHandler<T> {
    /**
     * stateId has to go to the provider and come back with the browser, because restoreState finds
     * the kept state by it.
     */
    fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response

    /** The state kept under the id the returned request carries; null when it carries none or it is gone. */
    fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, restoreState: (String) -> State?): State?

    @Throws(AuthenticationException::class)
    fun authenticate(credentials: ServletRequestCredentials): T?

    fun getReturnUri(authUrl: AuthUrl): URI
}
