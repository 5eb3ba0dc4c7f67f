package com.intellij.hub.auth.oauth2.consumer

import java.net.URI

/** An OAuth 2.0 server refused to give a token: its error code and description, and its HTTP status (0 when it did not answer). */
class OAuth2TokenLoadException(val error: String, val developerMessage: String?, cause: Throwable? = null, val statusCode: Int = 0) :
    Exception(if (developerMessage.isNullOrEmpty()) error else "$error: $developerMessage", cause) {
    /** A token endpoint's error names no page that describes it. */
    @get:JvmName("getURI")
    val uri: URI? get() = null

    /** A token request's error is about no field of a form. */
    val field: String? get() = null
}
