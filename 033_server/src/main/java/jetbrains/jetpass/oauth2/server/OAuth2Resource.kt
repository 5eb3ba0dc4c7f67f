/*
 * Serves the OAuth 2.0 authorization and token endpoints. authorize checks the client and redirect
 * URI and handles silent logout. It then checks the response type and scope, and issues a code for
 * the user of the SSO cookie's session; the code is put in the shared code store. token either
 * checks a service's id and secret from Basic credentials, or looks up a stored code and answers
 * with JSON. Both run as root inside a legacy transaction, so service lookups and the session
 * user's entity are read within it.
 */
package jetbrains.jetpass.oauth2.server

import java.net.URI
import javax.servlet.http.HttpServletRequest
import javax.ws.rs.FormParam
import javax.ws.rs.GET
import javax.ws.rs.HeaderParam
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Context
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import javax.ws.rs.core.UriBuilder

import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.request.AuthRequestParameter.AccessType
import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import jetbrains.jetpass.core.store.OneTimeStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.FrontendURLProvider
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * The hub's OAuth 2.0 server: the authorization endpoint gives a client a code for the user of the
 * browser's session (sending a browser without one to the login page first), and the token endpoint
 * trades the code for an access token. A client is named by its service's id or key.
 */
@Path("/oauth2")
class OAuth2Resource {
    /**
     * Shared between the endpoints: authorize puts each code here, and token looks it up by the
     * key that put returned.
     */
    private val authorizationCodeStore: OneTimeStore<AuthorizationCode> by SpringUtils.bean("authorizationCodeStore")
    private val urlProvider: FrontendURLProvider by SpringUtils.bean()
    private val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()
    private val daoContainer: JetPassDAOContainer by SpringUtils.bean("daoContainer")

    /**
     * Errors are sent to the hub's error page until the redirect URI has passed allowsRedirect;
     * after that, every error goes back to that URI, with state attached.
     */
    @GET
    @Path("/auth")
    fun authorize(
        @QueryParam("response_type") responseType: String?,
        @QueryParam("client_id") clientId: String?,
        @QueryParam("redirect_uri") redirectUri: String?,
        @QueryParam("scope") scope: String?,
        @QueryParam("state") state: String?,
        @QueryParam("request_credentials") requestCredentials: String?,
        @QueryParam("access_type") accessType: String?,
        @Context request: HttpServletRequest
    ): Response = hubPrincipalManager.runAsRoot { legacyTransactional {
        // A missing client_id resolves to null and gives the same unknown-client error as an
        // unknown id.
        val client = service(clientId)
            ?: return@legacyTransactional AuthError("oauth2-unknown-client", "There is no client [$clientId]").redirectToUri(urlProvider.errorUrl, emptyMap())
        // Without a redirect_uri, the client's home URL is used; either one must pass
        // allowsRedirect.
        val returnUri = (redirectUri ?: client.homeUrl)?.takeIf { client.allowsRedirect(it, request) }
            ?: return@legacyTransactional AuthError("oauth2-wrong-redirect-uri", "The client [${client.name}] may not be returned to [$redirectUri]").redirectToUri(urlProvider.errorUrl, emptyMap())
        // q skips a null state, so state is echoed on every later redirect only when the request
        // gave one.
        val back = UriBuilder.fromUri(returnUri).q("state", state)
        val cookie = request.getCookie()
        // Silent logout comes before the response_type and scope checks, so a logout request needs
        // neither to be valid; it drops the server session and clears the cookie.
        if (requestCredentials.equals(RequestCredentials.SILENT_LOGOUT.name, ignoreCase = true)) {
            CookieHandler.close(cookie)
            return@legacyTransactional Response.seeOther(back.build()).removeAuthCookie().build()
        }
        if (responseType != "code") {
            return@legacyTransactional Response.seeOther(back.q("error", "unsupported_response_type").build()).build()
        }
        // Scope entries are split on spaces or plus signs, with empty pieces dropped, and each is
        // resolved as a service. For example, "hub  svc-r" gives two lookups, and an unknown name
        // gives a null entry. With no scope at all, the client alone is the scope.
        val scopeServices = scope?.split(' ', '+')?.filter { it.isNotEmpty() }?.map { service(it) } ?: listOf(client)
        // A scope made only of separators, such as " ", leaves an empty list and is refused like
        // an unknown service.
        if (scopeServices.isEmpty() || null in scopeServices) {
            return@legacyTransactional Response.seeOther(back.q("error", "invalid_scope").build()).build()
        }
        // A missing or expired session, or a banned user, sends the browser to the login page with
        // this request's authorization parameters, so the login can resume the same request.
        val session = CookieHandler.find(cookie)?.takeUnless { it.user.banned }
            ?: return@legacyTransactional Response.seeOther(copyParams(UriBuilder.fromUri(urlProvider.loginUrl), request.getAuthParameters()).build()).build()
        // Any value other than offline, compared case-insensitively, means online access; this
        // includes a missing value.
        val access = if (accessType.equals(AccessType.OFFLINE.name, ignoreCase = true)) AccessType.OFFLINE else AccessType.ONLINE
        // The redirect URI is passed as the request gave it, which is null when it was omitted,
        // not the fallback home URL.
        val code = AuthorizationCode.issue(client, session, scopeServices.filterNotNull(), redirectUri, access)
        Response.seeOther(back.q("code", authorizationCodeStore.put(code)).build()).build()
    } }

    /**
     * Trades a code for an access token of its user, for the client it was given to and the same redirect URI; or,
     * for a service that signs in with its id and secret (client credentials), gives a token of the service itself.
     */
    @POST
    @Path("/token")
    @Produces(MediaType.APPLICATION_JSON)
    fun token(
        @FormParam("grant_type") grantType: String?,
        @FormParam("code") code: String?,
        @FormParam("redirect_uri") redirectUri: String?,
        @FormParam("client_id") clientId: String?,
        @HeaderParam(HttpHeaders.AUTHORIZATION) authorization: String?
    ): Response = hubPrincipalManager.runAsRoot { legacyTransactional {
        // With client credentials, the service authenticates with its own id and secret, and the
        // token is issued for the service itself, with the service as its only scope.
        if (grantType == "client_credentials") {
            val (id, secret) = basicCredentials(authorization) ?: return@legacyTransactional tokenError("invalid_client")
            // A service with no secret never passes, and the secret must match exactly.
            val service = service(id)?.takeIf { it.secret != null && it.secret == secret } ?: return@legacyTransactional tokenError("invalid_client")
            return@legacyTransactional tokenAnswer(AccessTokenIssuer().issue(service, null, listOf(service)))
        }
        if (grantType != "authorization_code") return@legacyTransactional tokenError("unsupported_grant_type")
        // The client comes from the form's client_id, or else from the id part of the Basic
        // credentials.
        val client = service(clientId ?: basicCredentials(authorization)?.first) ?: return@legacyTransactional tokenError("invalid_client")
        // A code that is unknown, or that does not match this client and redirect URI, gives
        // invalid_grant.
        val authorizationCode = code?.let { authorizationCodeStore[it] }?.takeIf { it.matches(client, redirectUri) }
            ?: return@legacyTransactional tokenError("invalid_grant")
        // The token is built from the code's own client, user and scope, not from the request's
        // parameters.
        tokenAnswer(AccessTokenIssuer().issue(authorizationCode.client, authorizationCode.user, authorizationCode.scope))
    } }

    /**
     * The scope services are joined with single spaces, the same separator the authorize endpoint
     * splits on.
     */
    private fun tokenAnswer(token: AccessToken) = Response.ok(mapOf(
        "access_token" to token.encode(),
        "token_type" to token.type,
        "expires_in" to token.ttlSeconds,
        "scope" to token.scope.joinToString(" ")
    )).build()

    private fun tokenError(error: String) = Response.status(Response.Status.BAD_REQUEST).entity(mapOf("error" to error)).build()

    /**
     * Accepts the "Basic" scheme in any case; bad base64 gives null. The text is split at the
     * first colon, so "svc-1:a:b" gives the id svc-1 and the secret "a:b"; with no colon, the
     * secret is empty.
     */
    private fun basicCredentials(authorization: String?): Pair<String, String>? = authorization?.takeIf { it.startsWith("Basic ", ignoreCase = true) }
        ?.let { runCatching { String(java.util.Base64.getDecoder().decode(it.substring(6).trim())) }.getOrNull() }
        ?.let { it.substringBefore(':') to it.substringAfter(':', "") }

    /**
     * A null id gives null without a lookup.
     */
    private fun service(id: String?): XdService? = id?.let { daoContainer.jetPassServiceDAO.resolveOrNull(it) }

    /** A client returns to its registered addresses, or to the hub's own origin. */
    private fun XdService.allowsRedirect(uri: String, request: HttpServletRequest): Boolean {
        val origin = URI.create(request.requestURL.toString()).resolve("/").toString()
        return (redirectURIs + untrustedRedirectURIs + baseURLs + listOfNotNull(homeUrl, origin)).any { it.isNotEmpty() && uri.startsWith(it) && sameAuthority(uri, it) }
    }

    /**
     * Compares raw authorities, which include user info, host and port; a URI that does not parse
     * fails the check.
     */
    private fun sameAuthority(uri: String, allowed: String): Boolean {
        val target = runCatching { URI.create(uri) }.getOrNull() ?: return false
        val base = runCatching { URI.create(allowed) }.getOrNull() ?: return false
        return target.rawAuthority == base.rawAuthority
    }
}
