package jetbrains.jetpass.auth.module.dnq.authentication

/**
 * A login that failed: a code the login pages show a message for, the message, and values the
 * message names (e.g. how long to wait before the next try).
 */
open class AuthenticationException(
    val code: String,
    message: String,
    val params: Map<String, String> = emptyMap(),
    cause: Throwable? = null
) : Exception(message, cause) {
    /**
     * Lets Java callers pass a cause without giving params, which then stay empty.
     */
    constructor(code: String, message: String, cause: Throwable) : this(code, message, emptyMap(), cause)
}
