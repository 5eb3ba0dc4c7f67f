/*
 * Represents an authorization code bound to a client, a user session, a scope and a redirect URI.
 * The issue factory derives offline access from the access type and leaves the nonce and OpenID
 * flag at their defaults. matches checks a later request against the stored client and redirect
 * URI.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.AuthToken
import com.intellij.hub.auth.request.AuthRequestParameter.AccessType

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

class AuthorizationCode(
    val client: XdService,
    val session: UserSession,
    val scope: Iterable<XdService>,
    val redirectUri: String?,
    val isOffline: Boolean,
    val nonce: String? = null,
    val isOpenIDScope: Boolean = false
) : AuthToken {
    companion object {
        fun issue(
            client: XdService,
            session: UserSession,
            scope: Iterable<XdService>,
            redirectUri: String?,
            accessType: AccessType
        ): AuthorizationCode {
            return AuthorizationCode(
                client = client,
                session = session,
                scope = scope,
                redirectUri = redirectUri,
                isOffline = (accessType == AccessType.OFFLINE)
            )
        }
    }

    val user: XdBaseUser
        get() = session.user

    /**
     * Both values must be equal; a code issued without a redirect URI matches only a null one.
     */
    fun matches(client: XdService, redirectUri: String?): Boolean {
        return client == this.client && redirectUri == this.redirectUri
    }

    fun hasRedirectUri(): Boolean {
        return redirectUri != null
    }

    override fun encode() = toString()

    override fun getType() = "AuthorizationCode"
}
