package jetbrains.jetpass.client.oauth2

import java.net.URI
import javax.ws.rs.client.Client
import javax.ws.rs.core.UriBuilder
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow

/**
 * A client of an OAuth 2.0 server: its authorization endpoint ("auth") and token endpoint ("token")
 * under the server's URI, unless given apart.
 */
class OAuth2Client private constructor(val client: Client, val authEndpoint: URI, val tokenEndpoint: URI) {
    companion object {
        fun builder(client: Client) = Builder(client)
    }

    class Builder(private val client: Client) {
        private var authEndpoint: URI? = null
        private var tokenEndpoint: URI? = null

        /**
         * clone() is needed because path() changes the builder. Without it the token endpoint
         * would end in "auth/token". Whichever of these setters is called last wins.
         */
        fun authServerURI(uri: String?) = apply {
            val server = UriBuilder.fromUri(uri ?: throw IllegalArgumentException("No OAuth 2.0 server URI"))
            authEndpoint = server.clone().path("auth").build()
            tokenEndpoint = server.clone().path("token").build()
        }

        fun authEndpoint(uri: String) = apply { authEndpoint = URI.create(uri) }

        fun tokenEndpoint(uri: String) = apply { tokenEndpoint = URI.create(uri) }

        /**
         * Both endpoints must be set, either by authServerURI or by their own setters.
         */
        fun build() = OAuth2Client(client,
            authEndpoint ?: throw IllegalStateException("No authorization endpoint"),
            tokenEndpoint ?: throw IllegalStateException("No token endpoint"))
    }

    fun codeFlow() = OAuth2CodeFlow.Builder(this)

    /** The scope of the hub itself: its own service, by its key. */
    val hubScope: String
        get() = "hub"
}
