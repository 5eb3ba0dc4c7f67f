/*
 * Holds the persisted scratchCodes property, which mapSecret takes together with
 * ScratchCodesGetter.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication

internal val ScratchCodesProperty = XdTwoFactorAuthentication::scratchCodes
