/*
 * Immutable bundle of a resolved authorization request's client, scope, session and options; the
 * redirect URI and nonce may be absent.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.request.AuthRequestParameter.AccessType

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

class AuthParameters(
    val client: XdService,
    val scope: Iterable<XdService>,
    val isOpenIdScope: Boolean,
    val session: UserSession,
    val accessType: AccessType,
    val redirectURI: String?,
    val nonce: String?
)
