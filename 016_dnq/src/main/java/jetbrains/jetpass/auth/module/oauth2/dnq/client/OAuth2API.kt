/*
 * Runs an OAuth 2.0 authorization code login for one module. getCodeFlow builds the flow from the
 * module's endpoints, scope and client id. getUserDetails rebuilds that flow with the same landing
 * URI, exchanges the code for a token, reads the user info with it, and picks the user out by the
 * module's slash paths through at. Exchange and read failures leave as AuthenticationException.
 */
package jetbrains.jetpass.auth.module.oauth2.dnq.client

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException
import jetbrains.jetpass.auth.module.oauth2.api.user.details.OAuth2UserDetailsImpl
import jetbrains.jetpass.auth.module.oauth2.dnq.persistence.XdOAuth2AuthModule
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow.ClientAuth
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl

/**
 * The OAuth 2.0 server of a module: the code flow at its authorization (the module's url) and
 * token endpoints, and the user read from its user info by the module's paths (the picture's value
 * taken relative to the picture URL pattern, when there is one).
 */
class OAuth2API(private val client: Client) {
    /**
     * url and tokenUrl must be set, or !! throws; a scope of "openid email" becomes two scopes.
     */
    fun getCodeFlow(module: XdOAuth2AuthModule, landingUri: URI, state: String?): OAuth2CodeFlow =
        OAuth2Client.builder(client).authEndpoint(module.url!!).tokenEndpoint(module.tokenUrl!!).build().codeFlow()
            .apply { module.scope?.split(' ')?.forEach { addEncodedScope(it) } }
            .state(state)
            .redirectUri(landingUri)
            .clientId(module.clientId)
            .build()

    @Throws(AuthenticationException::class)
    fun getUserDetails(module: XdOAuth2AuthModule, landingUri: URI, code: String, container: JetPassDAOContainer): OAuth2UserDetailsImpl {
        // The redirect URI sent with the exchange must match the one in the authorization request,
        // hence the same landing URI; a missing client secret is sent as an empty string.
        val token = try {
            getCodeFlow(module, landingUri, null).codeHandler
                .exchange(module.clientSecret.orEmpty(), code, null, if (module.formClientAuth) ClientAuth.FORM else ClientAuth.HEADER).rawToken
        } catch (e: OAuth2TokenLoadException) {
            throw AuthenticationException("oauth2-token-exchange-failed", e.message ?: e.error, e)
        }
        try {
            val info = read(module.userInfoUrl!!, token)
            // When the module has an email URL, its document is read instead of the user info, as
            // long as that read gives a value.
            val email = module.userEmailPath?.let { path -> (module.userEmailUrl?.let { read(it, token) } ?: info).at(path) }
            // This exception is not caught below, so it leaves unchanged.
            val identifier = info.at(module.userIdPath!!) ?: throw AuthenticationException("oauth2-user-fetch", "No user id in the user info")
            return OAuth2UserDetailsImpl().apply {
                authModule = container.jetPassAuthModuleDAO.wrapEntity(module)
                setIdentifier(identifier)
                fullName = module.userNamePath?.let { info.at(it) }
                // "true" in any letter case counts as verified; with no path or no value, the
                // module default applies.
                this.email = email?.let { EmailContactImpl(it, module.userEmailVerifiedPath?.let { path -> info.at(path)?.toBoolean() } ?: module.isEmailVerifiedByDefault) }
                // A pattern ".../avatars/" with the value "42.png" gives ".../avatars/42.png"; an
                // absolute value resolves to itself.
                avatar = module.userPictureIdPath?.let { info.at(it) }?.let { picture -> module.userPictureUrlPattern?.let { URI(it).resolve(picture).toString() } ?: picture }
            }
        } catch (e: WebApplicationException) {
            throw AuthenticationException("oauth2-user-fetch", "Cannot get the user data: ${e.message}", e)
        } catch (e: ProcessingException) {
            throw AuthenticationException("oauth2-user-fetch", "Cannot get the user data: ${e.message}", e)
        }
    }

    /**
     * Error statuses and connection failures raise the exceptions caught in getUserDetails. at
     * walks the result: "emails/0/value" is a map key, then a list index, then a key; any miss on
     * the way gives null.
     */
    private fun read(url: String, token: String): Any? = client.target(url).request(MediaType.APPLICATION_JSON_TYPE)
        .header(HttpHeaders.AUTHORIZATION, "Bearer $token").get(Any::class.java)

    /** The value at the slash-separated path into the JSON (an index for a list); null when there is none. */
    private fun Any?.at(path: String): String? = path.split('/').fold(this) { node, key ->
        when (node) {
            is Map<*, *> -> node[key]
            is List<*> -> key.toIntOrNull()?.let { node.getOrNull(it) }
            else -> null
        }
    }?.toString()
}
