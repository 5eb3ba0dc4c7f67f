/*
 * An authentication error code with optional developer message, messages token and parameters.
 */
package jetbrains.jetpass.oauth2.server

@Suppress("MemberVisibilityCanBePrivate", "unused")
data class AuthError(
    val code: String,
    val developerMessage: String? = null,
    val messagesToken: String? = null,
    val params: Map<String, String>? = null
)
