package jetbrains.jetpass.api.authority.login

/**
 * Hub login and password found during an account search; the password is kept hashed.
 */
interface AuthHubCredentials {
    val username: String
    /**
     * Only a hash is held, never the plain password.
     */
    val passwordHash: String?
    val error: String?
}
