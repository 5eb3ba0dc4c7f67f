package com.intellij.hub.auth.oauth2.token

/**
 * What an access token says: for how many seconds from its issue it is good, the client, the user
 * (none for a client's own token), the OpenID ID token and the services it reaches.
 */
class AccessTokenData @JvmOverloads constructor(
    val period: Int,
    val clientUUID: String,
    val userUUID: String?,
    val idToken: String?,
    val scope: Array<String>,
    val issuedAt: Long = System.currentTimeMillis()
) {
    /** The signed form: one field a line, the scope space-separated. */
    val bytes: ByteArray
        get() = listOf(issuedAt, period, clientUUID, userUUID.orEmpty(), idToken.orEmpty(), scope.joinToString(" "))
            .joinToString("\n").toByteArray(Charsets.UTF_8)

    companion object {
        fun fromBytes(bytes: ByteArray): AccessTokenData = String(bytes, Charsets.UTF_8).split("\n").let {
            // Field order matches bytes: issuedAt, period, client, user, idToken, scope. An empty
            // user or idToken reads back as null, and an empty scope as an empty array.
            AccessTokenData(it[1].toInt(), it[2], it[3].ifEmpty { null }, it[4].ifEmpty { null },
                it[5].split(" ").filter(String::isNotEmpty).toTypedArray(), it[0].toLong())
        }
    }
}
