package com.intellij.hub.auth

/**
 * A token the hub's OAuth 2.0 server hands out: its encoded form and its kind.
 */
interface AuthToken {
    fun encode(): String

    /**
     * The scheme written before the encoded form in an Authorization header, such as "Bearer".
     */
    fun getType(): String
}
