package jetbrains.jetpass.api.authority.auth

/**
 * A token that a user created to call the API without logging in.
 */
interface PermanentToken {
    val id: String
    /**
     * May be null; the id identifies the token, not the name.
     */
    val name: String?

    /** The secret to send as a Bearer token: known only to the answer that made the token. */
    val token: String?
}
