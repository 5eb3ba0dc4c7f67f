/*
 * Builds each AuthError a login can end in. Each one pairs a fixed code, which the pages key their
 * message on, with an English text; licenseRestriction and authFailed pass the caller's message on
 * as given, which may be null. Every call returns a new AuthError.
 */
package jetbrains.jetpass.oauth.interactive

import jetbrains.jetpass.oauth2.server.AuthError

/**
 * The errors a login ends in; the login and error pages show a message for the code.
 */
object AuthErrors {
    fun cantRestoreFederatedState() = AuthError("auth-federated-state-lost", "The login at the outside provider can't be continued: it took too long or was not started here")

    fun unresolvedAuthProvider(id: String) = AuthError("auth-module-not-found", "There is no auth module [$id]")

    fun authUnsupported(name: String) = AuthError("auth-unsupported", "The auth module [$name] does not log in at an outside provider")

    fun licenseRestriction(message: String?) = AuthError("license-restriction", message)

    fun authFailed(message: String?) = AuthError("auth-failed", message)

    fun inviteCodeInvalid() = AuthError("invite-code-invalid", "The invitation is unknown or has expired")

    fun wrongCredentials() = AuthError("auth-wrong-credentials", "The username or the password is wrong")

    fun userBanned(login: String) = AuthError("auth-user-banned", "The user [$login] is banned")

    fun registrationDisabled() = AuthError("auth-registration-disabled", "Registration is disabled")

    /**
     * The pages servlet's verify link uses this when a code matches no waiting address.
     */
    fun verificationCodeInvalid() = AuthError("email-verification-code-invalid", "The verification link is unknown or was used")

    fun passwordRestoreDisabled() = AuthError("auth-password-restore-disabled", "Password restore is disabled")
}
