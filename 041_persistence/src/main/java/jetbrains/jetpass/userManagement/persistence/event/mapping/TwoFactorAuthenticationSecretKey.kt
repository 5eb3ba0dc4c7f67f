/*
 * Holds the persisted secretKey property, which mapSecret takes together with SecretKeyGetter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication

internal val TwoFactorAuthenticationSecretKey = XdTwoFactorAuthentication::secretKey
