/*
 * Holds login form settings as mutable properties, each nullable and null until set.
 */
package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.auth.module.dnq.ui.json.AuthModuleJSON

class LoginFormSettingsJSON {
    var serviceName: String? = null
    var iconUrl: String? = null
    var passwordLoginUrl: String? = null
    var twoFactorAuthenticationUrl: String? = null
    var registerUrl: String? = null
    var emailVerification: EmailVerificationJSON? = null
    var restoreUrl: String? = null
    var restoreCodeUrl: String? = null
    var inviteUrl: String? = null
    var guestLoginUrl: String? = null
    /**
     * Nullable Boolean, so unset stays distinct from false.
     */
    var loginOnly: Boolean? = null
    var frontEndUrl: String? = null
    /**
     * A null list means modules were never assigned, unlike an empty list.
     */
    var modules: List<AuthModuleJSON>? = null
    var certificateLoginUrl: String? = null
}
