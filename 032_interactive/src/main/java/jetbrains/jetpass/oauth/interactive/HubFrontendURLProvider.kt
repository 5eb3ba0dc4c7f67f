/*
 * Builds the front-end page addresses that the login flow sends browsers to. Each address sits
 * under the base URL of the request in RequestContext, or under a given base for invitations. page
 * makes sure the base ends in one slash before it appends the path, and build fills template
 * segments such as {code}.
 */
package jetbrains.jetpass.oauth.interactive

import java.net.URI
import java.net.URL
import javax.ws.rs.core.UriBuilder

import jetbrains.jetpass.core.webr.async.RequestContext
import jetbrains.jetpass.oauth2.server.q
import jetbrains.jetpass.service.api.FrontendURLProvider
import org.springframework.stereotype.Component

/**
 * The pages of the hub's front end, under the hub's address as the request being served sees it.
 */
@Component
class HubFrontendURLProvider : FrontendURLProvider {
    private fun page(path: String, baseUrl: String? = null): UriBuilder =
        UriBuilder.fromUri((baseUrl ?: RequestContext.baseURL).removeSuffix("/") + "/").path(path)

    override val errorUrl: URI get() = page("error").build()

    override val loginUrl: URI get() = page("auth/login").build()

    override val registerUrl: URI get() = page("auth/register").build()

    /**
     * build fills {code} with the value, encoding it as a path segment.
     */
    override fun getRestoreCodeUrl(code: String): URI = page("auth/restore/{code}").build(code)

    override fun getTwoFactorAuthenticationUrl(session: String): URI = page("auth/2fa/{session}").build(session)

    override fun getInviteURL(code: String, serviceId: String?, userId: String?, baseUrl: String?): URI =
        page("auth/invite/{code}", baseUrl).q("client_id", serviceId).q("userId", userId).build(code)

    override val requestEmailVerificationURL: URI get() = page("auth/verify").build()

    override fun redirectApprovalUrl(csrfKey: String): URI = page("auth/approve").q("csrf", csrfKey).build()

    /**
     * An empty path gives the base itself, with its trailing slash.
     */
    override fun getAbsoluteFrontEndURL(): URL = page("").build().toURL()

    override fun getProfileURL(userId: String): URL = page("users/{id}").build(userId).toURL()
}
