/*
 * Builds a signed access token: the token lifetime from internal settings goes together with the
 * UUIDs of the client, the optional user and each scope service into an AccessTokenData.
 */
package jetbrains.jetpass.oauth2.server

import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.AccessTokenData

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdKey

class AccessTokenIssuer {
    @Suppress("WeakerAccess", "MemberVisibilityCanBePrivate")
    fun issue(client: XdService, user: XdBaseUser?, scope: Iterable<XdService>, idToken: String? = null): AccessToken {
        val period = XdInternalSettings.getInstance().tokenInterval
        val clientUUID = client.uuid
        // A null user gives a null user UUID, so a token can be issued for the client alone.
        val userUUID = user?.uuid
        val scopeUUID = scope.map{ it.uuid }
        val data = AccessTokenData(period, clientUUID, userUUID, idToken, scopeUUID.toTypedArray())
        val key = XdKey.getDsaKey()
        // The data's bytes are signed with the current DSA key, and that key's version is stored
        // alongside so the signature can be checked later.
        return AccessToken(data, key.version, key.sign(data.bytes))
    }
}
