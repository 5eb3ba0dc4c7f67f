/*
 * Adapts a stored Google user-details entity to the GoogleUserDetails API. Each property delegates
 * to the wrapped xd entity inside legacyTransactional, and because the getters cache nothing,
 * every access reads the entity again.
 */
package jetbrains.jetpass.auth.module.google.dnq.dao

import jetbrains.jetpass.auth.module.google.dnq.xd.XdGoogleUserDetails
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleUserDetails
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.authority.details.JetPassBaseUserDetails
import jetbrains.jetpass.dnq.legacyTransactional

class JetPassGoogleUserDetails(
    xdDetails: XdGoogleUserDetails,
    daoContainer: JetPassDAOContainer
) : JetPassBaseUserDetails<XdGoogleUserDetails>(xdDetails, daoContainer), GoogleUserDetails {
    override val identifier: String get() = legacyTransactional { xd.identifier }
    override val fullName: String? get() = legacyTransactional { xd.fullName }
    override val avatar: String? get() =
        legacyTransactional {
            // Avatar stays null when no avatar entity is stored; both arguments to getAvatarURL
            // are passed as null.
            xd.urlAvatar?.getAvatarURL(null, null)
        }
}
