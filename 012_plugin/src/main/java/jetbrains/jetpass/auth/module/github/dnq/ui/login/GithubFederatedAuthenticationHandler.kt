/*
 * Runs a GitHub login for one GitHub module by handing the protocol work to a GithubAPI. start
 * sends the browser on with a 303 to the authorization address that the API's code flow builds
 * from the state's landing address and the state id. restoreState later finds that state again
 * from the returning request's state parameter. authenticate gives the returned code and the same
 * landing address to the API, which turns them into the account's details.
 */
package jetbrains.jetpass.auth.module.github.dnq.ui.login

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.core.Response
import jetbrains.jetpass.auth.module.dnq.authentication.AuthUrl
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.dnq.authentication.FederatedAuthenticationHandler
import jetbrains.jetpass.auth.module.dnq.authentication.ServletRequestCredentials
import jetbrains.jetpass.auth.module.dnq.authentication.State
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer

/** A login at GitHub: the browser goes to GitHub with the state id and comes back with a code. */
class GithubFederatedAuthenticationHandler(
    private val module: XdGithubAuthModule,
    private val api: GithubAPI,
    private val container: JetPassDAOContainer
) : FederatedAuthenticationHandler<GithubUserDetails> {

    override fun start(request: HttpServletRequest, state: State, stateId: String, authUrl: AuthUrl): Response =
        Response.seeOther(api.getCodeFlow(module, state.landingUri, stateId).authUri).build()

    /**
     * A request without a state parameter gives null without calling restoreState.
     */
    override fun restoreState(request: HttpServletRequest, authUrl: AuthUrl, restoreState: (String) -> State?): State? =
        request.getParameter("state")?.let(restoreState)

    /**
     * A missing code is passed on as an empty string, so its outcome rests on GithubAPI; the
     * landing address matches the one used in start.
     */
    @Throws(AuthenticationException::class)
    override fun authenticate(credentials: ServletRequestCredentials): GithubUserDetails? =
        api.getUserDetails(module, credentials.state.landingUri, credentials.request.getParameter("code").orEmpty(), container)

    override fun getReturnUri(authUrl: AuthUrl): URI = URI.create(module.getRedirectUri(authUrl))
}
