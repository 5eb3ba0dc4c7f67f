/*
 * Defines data access errors for a reCAPTCHA setup that is incomplete.
 * XdCoreAuthModule.beforeFlush throws them when reCAPTCHA is switched on. The public code
 * constants let callers tell the two cases apart without reading the message.
 */
package jetbrains.jetpass.auth.module.core.dnq.xd

import jetbrains.jetpass.dao.api.DataAccessException

class CoreAuthException(code: String, message: String) : DataAccessException(code, message) {
    companion object {
        const val RECAPTCHA_KEY_MISSING = "auth-recaptcha-key-missing"
        const val RECAPTCHA_SECRET_MISSING = "auth-recaptcha-secret-missing"

        /**
         * Built when the site key is absent; beforeFlush checks the key before the secret, so if
         * both are missing this is the one raised.
         */
        fun recaptchaKeyIsMissing(): CoreAuthException = CoreAuthException(
                RECAPTCHA_KEY_MISSING, "The connection to the reCAPTCHA service is not configured properly. Please setup the site key."
        )

        fun recaptchaSecretIsMissing(): CoreAuthException = CoreAuthException(
                RECAPTCHA_SECRET_MISSING, "The connection to the reCAPTCHA service is not configured properly. Please setup the site secret."
        )
    }
}
