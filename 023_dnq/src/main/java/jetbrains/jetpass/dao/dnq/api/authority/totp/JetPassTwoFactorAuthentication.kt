/*
 * Extends the secret wrapper with the entity's enabled flag. It passes the owning user's login up
 * so the base class can build the QR code URI.
 */
package jetbrains.jetpass.dao.dnq.api.authority.totp

import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication

/**
 * Secrets stay hidden unless isSecretExposed is set to true.
 */
class JetPassTwoFactorAuthentication(xd: XdTwoFactorAuthentication,
                                     container: JetPassDAOContainer,
                                     isSecretExposed: Boolean = false)
    : JetPassTwoFactorAuthenticationSecret<XdTwoFactorAuthentication>(xd, container,
        xd.user.login, isSecretExposed), TwoFactorAuthentication {
    override fun isEnabled(): Boolean = legacyTransactional { xd.enabled }
}
