/*
 * Holds the persisted user link of XdTwoFactorAuthentication, which is passed to map with a null
 * getter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication

internal val TwoFactorAuthenticationUser = XdTwoFactorAuthentication::user
