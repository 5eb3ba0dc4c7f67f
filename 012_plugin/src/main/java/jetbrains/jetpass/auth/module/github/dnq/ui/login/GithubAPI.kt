/*
 * Talks to GitHub for a module's login. getCodeFlow builds the authorization request.
 * getUserDetails rebuilds that flow to exchange the returned code for a token, then reads the user
 * through the private get helper and, when needed, the organizations and emails. Each step's
 * failure is mapped to an AuthenticationException with its own code, and the result is an unsaved
 * details object bound to the module.
 */
package jetbrains.jetpass.auth.module.github.dnq.ui.login

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import javax.ws.rs.core.GenericType
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.github.api.user.details.GithubUserDetailsImpl
import jetbrains.jetpass.auth.module.github.dnq.xd.XdGithubAuthModule
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow.ClientAuth
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl

/**
 * GitHub's OAuth flow at the module's url (/login/oauth/authorize and /login/oauth/access_token)
 * and the user, the emails and the organizations read from its REST API.
 */
class GithubAPI(private val client: Client) {
    fun getCodeFlow(module: XdGithubAuthModule, landingUri: URI, state: String?): OAuth2CodeFlow {
        val url = module.url.orEmpty().trimEnd('/')
        return OAuth2Client.builder(client).authEndpoint("$url/login/oauth/authorize").tokenEndpoint("$url/login/oauth/access_token").build()
            .codeFlow()
            .apply { module.scope?.split(' ')?.filter { it.isNotEmpty() }?.forEach { addEncodedScope(it) } }
            .state(state)
            .redirectUri(landingUri)
            .clientId(module.clientId)
            .build()
    }

    @Throws(AuthenticationException::class)
    fun getUserDetails(module: XdGithubAuthModule, landingUri: URI, code: String, container: JetPassDAOContainer): GithubUserDetailsImpl {
        val token = try {
            // The state is null here because only the token endpoint is used. A null client secret
            // is sent as an empty string, and the credentials go in the form body.
            getCodeFlow(module, landingUri, null).codeHandler.exchange(module.clientSecret.orEmpty(), code, null, ClientAuth.FORM).rawToken
        } catch (e: OAuth2TokenLoadException) {
            // Falls back to the OAuth error code when the exception has no message.
            throw AuthenticationException("github-token-exchange-failed", e.message ?: e.error, e)
        }
        try {
            val user = get(module, "user", token, object : GenericType<Map<String, Any?>>() {})
            // A null list skips the check. An empty list rejects every user, because none over an
            // empty list is true.
            module.allowedOrganizations?.let { allowed ->
                val organizations = get(module, "user/orgs", token, object : GenericType<List<Map<String, Any?>>>() {}).map { it["login"] }
                // Organizations match by their "login" field; for example, allowed [a, b] and
                // member of [c, b] passes.
                if (allowed.none { it in organizations }) {
                    throw AuthenticationException("github-organization-not-allowed", "The GitHub user is in none of the allowed organizations")
                }
            }
            // A public profile email is taken as unverified. Otherwise the primary entry from
            // user/emails is used with its verified flag; with no primary entry, the email is
            // null.
            val email = (user["email"] as? String)?.let { EmailContactImpl(it, false) }
                ?: get(module, "user/emails", token, object : GenericType<List<Map<String, Any?>>>() {})
                    .firstOrNull { it["primary"] == true }?.let { EmailContactImpl(it["email"] as String?, it["verified"] == true) }
            return GithubUserDetailsImpl().apply {
                // The module is wrapped through the container's module DAO, so the details point
                // to the REST view of the module.
                authModule = container.jetPassAuthModuleDAO.wrapEntity(module)
                login = user["login"] as String?
                fullName = user["name"] as String?
                this.email = email
            }
        } catch (e: WebApplicationException) {
            // HTTP error responses and transport failures both map to the same "github-user-fetch"
            // code.
            throw AuthenticationException("github-user-fetch", "Cannot get GitHub user data: ${e.message}", e)
        } catch (e: ProcessingException) {
            throw AuthenticationException("github-user-fetch", "Cannot get GitHub user data: ${e.message}", e)
        }
    }

    /**
     * Requests JSON at the module's apiUrl plus the path, sending the token as "token <value>" in
     * the Authorization header.
     */
    private fun <T> get(module: XdGithubAuthModule, path: String, token: String, type: GenericType<T>): T =
        client.target(module.apiUrl).path(path).request(MediaType.APPLICATION_JSON_TYPE)
            .header(HttpHeaders.AUTHORIZATION, "token $token").get(type)
}
