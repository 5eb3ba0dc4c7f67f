/*
 * Declares how frontend addresses are obtained: fixed URIs for pages, URIs built from a code,
 * session or CSRF key, and URL-typed absolute and profile addresses.
 */
package jetbrains.jetpass.service.api

import java.net.URI
import java.net.URL

interface FrontendURLProvider {
    val errorUrl: URI

    val loginUrl: URI

    val registerUrl: URI

    fun getRestoreCodeUrl(code: String): URI

    fun getTwoFactorAuthenticationUrl(session: String): URI

    /**
     * Only code is required; serviceId, userId and baseUrl may be null.
     */
    fun getInviteURL(code: String, serviceId: String?, userId: String?, baseUrl: String?): URI

    val requestEmailVerificationURL: URI

    fun redirectApprovalUrl(csrfKey: String): URI

    fun getAbsoluteFrontEndURL(): URL

    fun getProfileURL(userId: String): URL
}
