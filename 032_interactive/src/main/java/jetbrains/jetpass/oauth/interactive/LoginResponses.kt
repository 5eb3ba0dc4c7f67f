package jetbrains.jetpass.oauth.interactive

import java.net.URI
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.oauth2.server.AuthError
import jetbrains.jetpass.oauth2.server.CookieHandler
import jetbrains.jetpass.oauth2.server.q
import jetbrains.jetpass.oauth2.server.redirectToUri
import jetbrains.jetpass.oauth2.server.setCookieData
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

// How the login pages answer: a logged-in user gets a session and its SSO cookie, a failure goes
// back to a page with its message and the client's authorization request.

private val urlProvider: FrontendURLProvider by SpringUtils.bean()

/** Opens a session of the details' user (in a transaction) and goes on to the URI with its cookie. */
fun success(details: XdBaseUserDetails, uri: URI, rememberMe: Boolean): Response {
    val (cookie, data) = CookieHandler.open(details.user, rememberMe)
    // 303 See Other, so the browser follows with a GET carrying the new cookie.
    return Response.seeOther(uri).setCookieData(data, cookie).build()
}

/**
 * The error and the client's parameters go with the browser to failURI.
 */
fun failed(authError: AuthError, failURI: URI, authParameters: Map<String, String>): Response =
    authError.redirectToUri(failURI, authParameters)

/** Back to the login page, which shows the error and logs in for the same request. */
fun loginFailed(authError: AuthError, authParameters: Map<String, String>): Response =
    failed(authError, urlProvider.loginUrl, authParameters)

/** To the error page: the login can't go on. */
fun fatal(authError: AuthError): Response = failed(authError, urlProvider.errorUrl, emptyMap())

/** The authorization endpoint asked for a code for the hub's own front end (in a transaction). */
fun URI.withAuthDefaults(): URI = UriBuilder.fromUri(this)
    .q("response_type", "code")
    .q("client_id", XdRoots.rootService.uuid)
    .q("redirect_uri", urlProvider.getAbsoluteFrontEndURL().toString())
    .build()
