/*
 * Builds the two Google login failures, each with a fixed error code, through factory functions,
 * since the constructor is private.
 */
package jetbrains.jetpass.auth.module.google.dnq.ui.login

import com.intellij.hub.auth.oauth2.consumer.OAuth2TokenLoadException
import jetbrains.jetpass.auth.module.dnq.authentication.AuthenticationException

class GoogleAuthenticationException private constructor(code: String, message: String, cause: Throwable) :
    AuthenticationException(code, message, cause) {
    companion object {
        fun cantLoadToken(e: OAuth2TokenLoadException) = GoogleAuthenticationException(
            "google-token-exchange-failed",
            e.error.toString() + if (e.developerMessage.isNullOrEmpty()) "" else ": ${e.developerMessage}",
            e
        )

        fun cantFetchUser(e: Exception) =
            GoogleAuthenticationException("google-user-fetch", "Cannot get Google user data", e)
    }
}
