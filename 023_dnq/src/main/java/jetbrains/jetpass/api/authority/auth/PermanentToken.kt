package jetbrains.jetpass.api.authority.auth

/**
 * A token that a user created to call the API without logging in.
 */
interface PermanentToken {
    val id: String
}
