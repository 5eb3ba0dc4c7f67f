package jetbrains.jetpass.client.oauth2.auth

import com.intellij.hub.auth.request.AuthRequestParameter.RequestCredentials
import java.net.URI
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow

/**
 * The authorization code flow of a client: the address the user approves the client at, and the
 * exchange of the code the server sends back for a token.
 */
class OAuth2CodeFlow private constructor(val authUri: URI, val codeHandler: OAuth2TokenFlow.CodeHandler) {
    class Builder(private val oAuth2Client: OAuth2Client) {
        private val scopes = ArrayList<String>()
        private var state: String? = null
        private var redirectUri: URI? = null
        private var clientId: String? = null
        private var credentials: RequestCredentials? = null

        /**
         * Both scope setters add the scope as it is given.
         */
        fun addEncodedScope(scope: String) = apply { scopes += scope }
        fun scope(scope: String) = apply { scopes += scope }
        /** Whether the user is asked to log in, or logged out ("request_credentials"). */
        fun credentials(credentials: RequestCredentials) = apply { this.credentials = credentials }
        fun state(state: String?) = apply { this.state = state }
        fun redirectUri(uri: URI) = apply { redirectUri = uri }
        fun clientId(clientId: String?) = apply { this.clientId = clientId }

        /**
         * The redirect URI and client id are required. The scope, state and request_credentials
         * parameters are added only when set.
         */
        fun build(): OAuth2CodeFlow {
            val redirect = redirectUri ?: throw IllegalStateException("No redirect URI")
            val id = clientId ?: throw IllegalStateException("No client id")
            val authUri = UriBuilder.fromUri(oAuth2Client.authEndpoint)
                .queryParam("response_type", "code")
                .queryParam("client_id", id)
                .queryParam("redirect_uri", redirect)
                .apply { if (scopes.isNotEmpty()) queryParam("scope", scopes.joinToString(" ")) }
                .apply { state?.let { queryParam("state", it) } }
                .apply { credentials?.let { queryParam("request_credentials", it.name) } }
                .build()
            // The code handler gets the same client id and redirect URI, because the token
            // endpoint checks that they match the authorization request.
            return OAuth2CodeFlow(authUri, OAuth2TokenFlow.CodeHandler(oAuth2Client, id, redirect))
        }
    }
}
