package jetbrains.jetpass.client.oauth2.token

import com.intellij.hub.auth.basic.BasicAuthToken
import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.ProcessingException
import javax.ws.rs.client.Entity
import javax.ws.rs.core.Form
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.client.oauth2.OAuth2Client

/** Requests of tokens at an OAuth 2.0 server's token endpoint. */
object OAuth2TokenFlow {
    /** How the client proves itself at the token endpoint: its id and secret in the form, or as HTTP Basic credentials. */
    enum class ClientAuth { FORM, HEADER }

    /** A token the server gave: the access token as sent. */
    class Token(val rawToken: String)

    /** Exchanges the code of an authorization code flow for a token. */
    class CodeHandler(private val oAuth2Client: OAuth2Client, private val clientId: String, private val redirectUri: URI) {
        @Throws(OAuth2TokenLoadException::class)
        fun exchange(clientSecret: String, code: String, scope: String?, clientAuth: ClientAuth): Token {
            val form = Form().param("grant_type", "authorization_code").param("code", code).param("redirect_uri", redirectUri.toString())
            scope?.let { form.param("scope", it) }
            val request = oAuth2Client.client.target(oAuth2Client.tokenEndpoint).request(MediaType.APPLICATION_JSON_TYPE)
            // FORM puts the id and secret in the form body; HEADER sends them as HTTP Basic
            // credentials.
            if (clientAuth == ClientAuth.FORM) {
                form.param("client_id", clientId).param("client_secret", clientSecret)
            } else {
                request.header("Authorization", BasicAuthToken(clientId, clientSecret).authorizationHeader)
            }
            val answer = try {
                val response = request.post(Entity.form(form))
                // The response is closed even when its body cannot be read.
                try {
                    response.status to response.readEntity(Map::class.java)
                } finally {
                    response.close()
                }
            } catch (e: ProcessingException) {
                throw OAuth2TokenLoadException("invalid_response", e.message, e)
            }
            val (status, json) = answer
            val token = json["access_token"] as? String
            // Success needs both status 200 and a string access_token. For example, a 400 with
            // {"error":"invalid_grant"} gives the code "invalid_grant", and a 500 with no "error"
            // field gives "HTTP 500".
            if (status != 200 || token == null) {
                throw OAuth2TokenLoadException(json["error"] as? String ?: "HTTP $status", json["error_description"] as? String, statusCode = status)
            }
            return Token(token)
        }
    }
}
