/*
 * Wraps a persisted TOTP secret entity, keeping its concrete type through the XD parameter so
 * subclasses can read their own fields from xd. Each getter queries the entity inside
 * legacyTransactional on every call. The exposure flag is fixed at construction and decides
 * whether secret values come back.
 */
package jetbrains.jetpass.dao.dnq.api.authority.totp

import jetbrains.jetpass.api.authority.totp.TwoFactorAuthenticationSecret
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthenticationSecret

// Secret key, QR code URI and scratch codes are only returned when the secret is exposed.
open class JetPassTwoFactorAuthenticationSecret<XD : XdTwoFactorAuthenticationSecret>(val xd: XD,
                                                                                       val container: JetPassDAOContainer,
                                                                                       private val userLogin: String,
                                                                                       private val isSecretExposed: Boolean = false) : TwoFactorAuthenticationSecret {
    override fun getSecretKey(): String? = legacyTransactional { if (isSecretExposed) xd.secretKey else null }
    override fun getQrCodeUri(): String? = legacyTransactional { if (isSecretExposed) xd.getQRCodeUri(userLogin) else null }
    /**
     * toList copies the stored codes into a new list.
     */
    override fun getScratchCodes(): List<Int>? = legacyTransactional { if (isSecretExposed) xd.scratchCodes.toList() else null }
    /**
     * The failed-attempt count is returned whether or not the secret is exposed.
     */
    override fun getFailedAttemptsCounter(): Int = legacyTransactional { xd.failedAttemptsCounter }
}
