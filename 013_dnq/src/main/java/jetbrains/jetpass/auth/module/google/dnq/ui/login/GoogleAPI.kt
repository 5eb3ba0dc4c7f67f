/*
 * Drives the Google OAuth2 authorization-code login. getCodeFlow builds the flow whose
 * authorization URI starts the login. getUser later exchanges the returned code for a token and
 * fetches the user's profile with it, and getUserDetail wraps that profile into GoogleUserDetails
 * bound to the auth module. Token and HTTP failures are rethrown as GoogleAuthenticationException.
 * Both steps must get the same landing URI, because the code exchange rebuilds the flow with it as
 * the redirect URI.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import java.net.URI
import javax.ws.rs.ProcessingException
import javax.ws.rs.WebApplicationException
import javax.ws.rs.client.Client
import javax.ws.rs.core.HttpHeaders
import javax.ws.rs.core.MediaType
import jetbrains.jetpass.auth.module.google.api.user.details.GoogleUserDetailsImpl
import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleAuthModule
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.client.oauth2.OAuth2Client
import jetbrains.jetpass.client.oauth2.auth.OAuth2CodeFlow
import jetbrains.jetpass.client.oauth2.token.OAuth2TokenFlow.ClientAuth
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.pojo.api.authority.profile.EmailContactImpl
import mu.KLogging

class GoogleAPI(private val client: Client) {
    companion object : KLogging()

    /**
     * Requests the profile and email scopes; the server returns the state on the callback, where
     * the handler's restoreState reads it.
     */
    fun getCodeFlow(xdModule: XdGoogleAuthModule, landingUrl: URI, state: String?): OAuth2CodeFlow {
        return OAuth2Client.builder(client).authServerURI(xdModule.url).build()
            .codeFlow()
            .addEncodedScope("profile")
            .addEncodedScope("email")
            .state(state)
            .redirectUri(landingUrl)
            .clientId(xdModule.clientId)
            .build()
    }

    @Throws(GoogleAuthenticationException::class)
    fun getUser(xdModule: XdGoogleAuthModule, landingUrl: URI, code: String): User {
        val token = try {
            // The flow is rebuilt with a null state because only its code handler is used; a
            // missing client secret is sent as an empty string.
            getCodeFlow(xdModule, landingUrl, null).codeHandler.exchange(
                xdModule.clientSecret ?: "",
                code,
                null,
                ClientAuth.FORM
            ).rawToken
        } catch (e: OAuth2TokenLoadException) {
            throw GoogleAuthenticationException.cantLoadToken(e)
        }
        return try {
            getGoogleBasicProfile(token)
        } catch (e: WebApplicationException) {
            throw GoogleAuthenticationException.cantFetchUser(e)
        } catch (e: ProcessingException) {
            throw GoogleAuthenticationException.cantFetchUser(e)
        }
    }

    @Throws(WebApplicationException::class)
    private fun getGoogleBasicProfile(token: String): User {
        // A system property can override the userinfo endpoint; only GoogleUser.FIELDS are
        // requested, and the token goes in a Bearer header.
        return client.target(System.getProperty("jetbrains.hub.google.userinfo.url", "https://www.googleapis.com/oauth2/v1/userinfo"))
            .queryParam("fields", GoogleUser.FIELDS)
            .request(MediaType.APPLICATION_JSON)
            .header(HttpHeaders.AUTHORIZATION, "Bearer $token")
            .get(GoogleUser::class.java)
    }

    @Throws(GoogleAuthenticationException::class)
    fun getUserDetail(
        xdModule: XdGoogleAuthModule,
        landingUrl: URI,
        code: String,
        container: JetPassDAOContainer
    ): GoogleUserDetails = getUser(xdModule, landingUrl, code).let {
        GoogleUserDetailsImpl().apply {
            authModule = container.jetPassAuthModuleDAO.wrapEntity(xdModule)
            identifier = it.identifier
            fullName = it.fullName
            // A null email leaves the contact null instead of creating one.
            email = it.email?.let { email -> EmailContactImpl(email, true) }
            avatar = it.avatar
        }
    }
}
