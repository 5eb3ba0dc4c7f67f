/*
 * Holds a reference to getScratchCodes, the getter that mapSecret pairs with ScratchCodesProperty.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication

internal val ScratchCodesGetter = TwoFactorAuthentication::getScratchCodes
