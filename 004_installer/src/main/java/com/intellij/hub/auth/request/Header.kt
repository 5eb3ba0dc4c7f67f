package com.intellij.hub.auth.request

import com.intellij.hub.auth.basic.BasicAuthToken

/** An HTTP request header. */
class Header(val name: String, val value: String) {
    /**
     * Builds the whole Basic header value, scheme included.
     */
    companion object {
        /** The Authorization header of HTTP Basic credentials. */
        fun authorization(token: BasicAuthToken) = Header("Authorization", token.authorizationHeader)
    }
}
