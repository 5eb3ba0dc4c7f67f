package jetbrains.jetpass.auth.module.dnq.authentication

/**
 * Checks a username and password; null when they do not match.
 */
interface PasswordAuthenticationHandler<out T> : AuthenticationHandler<T> {
    /**
     * Wrong credentials give null; the exception is for failures that have a code the login page
     * can show.
     */
    @Throws(AuthenticationException::class)
    fun authenticate(credentials: UsernamePasswordCredentials): T?
}
