package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthentication

// Secret key and scratch codes are mapped as secrets so their values are not exposed in events
internal val twoFactorAuthenticationEventMapping: TypeDescriptorBuilder<XdTwoFactorAuthentication, out TwoFactorAuthentication>.() -> Unit = {
    map(TwoFactorAuthenticationUser, null)
    mapSecret(TwoFactorAuthenticationSecretKey, SecretKeyGetter)
    mapSecret(ScratchCodesProperty, ScratchCodesGetter)
    map(SessionProperty, null)
}
