package com.intellij.hub.auth.oauth2.token

import java.util.Base64

/**
 * An OAuth 2.0 bearer token: its data signed by the hub's key of the given version. Its encoded
 * form is the data, the key version and the signature, joined by dots.
 */
open class AccessToken(val data: AccessTokenData, val keyVersion: Int, val signature: ByteArray) {
    val type: String get() = "Bearer"

    val scope: List<String> get() = data.scope.toList()

    /** The seconds the token is still good for. */
    val ttlSeconds: Int get() = maxOf(0L, (data.issuedAt + data.period * 1000L - System.currentTimeMillis()) / 1000).toInt()

    fun encode(): String = listOf(ENCODER.encodeToString(data.bytes), keyVersion, ENCODER.encodeToString(signature)).joinToString(".")

    companion object {
        // URL-safe, with no padding, so no part ever holds a dot and splitting on dots is exact.
        private val ENCODER = Base64.getUrlEncoder().withoutPadding()

        @JvmStatic
        fun decode(token: String): AccessToken = token.split(".").let {
            require(it.size == 3) { "Not an access token" }
            AccessToken(AccessTokenData.fromBytes(Base64.getUrlDecoder().decode(it[0])), it[1].toInt(), Base64.getUrlDecoder().decode(it[2]))
        }
    }
}
