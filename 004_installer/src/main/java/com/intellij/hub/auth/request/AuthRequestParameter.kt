package com.intellij.hub.auth.request

/**
 * Values of the parameters of an OAuth 2.0 authorization request to the hub; a parameter's value is
 * the constant's name.
 */
object AuthRequestParameter {
    /** "access_type": whether the client asks for access while the user is away (a refresh token). */
    enum class AccessType { ONLINE, OFFLINE }

    /**
     * "request_credentials": DEFAULT asks for a login only when the user has no session;
     * SILENT_LOGOUT ends the session and returns to the client without asking anything.
     */
    enum class RequestCredentials { DEFAULT, SILENT_LOGOUT }
}
