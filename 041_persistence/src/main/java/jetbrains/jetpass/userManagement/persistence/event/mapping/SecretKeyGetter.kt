/*
 * Holds a reference to getSecretKey, the getter that mapSecret pairs with
 * TwoFactorAuthenticationSecretKey.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication

internal val SecretKeyGetter = TwoFactorAuthentication::getSecretKey
