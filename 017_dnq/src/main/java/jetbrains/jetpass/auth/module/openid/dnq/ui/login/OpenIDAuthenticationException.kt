/*
 * Builds the exceptions an OpenID login fails with: the constructor is private, so each one comes
 * from a companion factory that fixes its code and message and passes an empty map to the
 * AuthenticationException base.
 */
package jetbrains.jetpass.auth.module.openid.dnq.ui.login

import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

/** A failed OpenID login: the provider's answer could not be checked, was a refusal, or was not verified. */
class OpenIDAuthenticationException private constructor(code: String, message: String, cause: Throwable? = null) :
    AuthenticationException(code, message, emptyMap(), cause) {
    companion object {
        /**
         * The cause is kept and its message appended, e.g. an exception saying timeout gives
         * "OpenID authentication failed: timeout".
         */
        fun authFailed(e: Exception) = OpenIDAuthenticationException("openid-auth-failed", "OpenID authentication failed: ${e.message}", e)

        fun authDenied() = OpenIDAuthenticationException("openid-auth-denied", "The OpenID provider denied the authentication")

        fun cantGetUser(e: Exception) = OpenIDAuthenticationException("openid-user-fetch", "Cannot get OpenID user data: ${e.message}", e)

        fun responseUnverified() = OpenIDAuthenticationException("openid-response-unverified", "The OpenID provider's response is not verified")
    }
}
