/*
 * Exposes stored hashed credentials as AuthHubCredentials, reading each field inside its own
 * legacy transaction on every access.
 */
package jetbrains.jetpass.dao.dnq.api.mergeDetails

import jetbrains.jetpass.api.authority.login.AuthHubCredentials
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.login.XdHashedCoreCredentials

class JetPassAuthHubCredentials(val xd: XdHashedCoreCredentials) : AuthHubCredentials {
    override val username: String
        get() = legacyTransactional { xd.username }

    override val passwordHash: String?
        get() = legacyTransactional { xd.passwordHash }

    override val error: String?
        get() = legacyTransactional { xd.errorId }

    override fun toString(): String {
        // Shows the username and any error but never the password hash, e.g.
        // JetPassAuthHubCredentials[admin | error: e1] or JetPassAuthHubCredentials[admin].
        return javaClass.simpleName + '[' + username + (error?.let { " | error: $it" } ?: "") + ']'.toString()
    }

}
