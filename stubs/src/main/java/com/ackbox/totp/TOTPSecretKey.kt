// Stand-in for the TOTP library's TOTPSecretKey: the shared secret of time-based one-time passwords (RFC 6238),
// read from and written to its text forms.
package com.ackbox.totp

import org.apache.commons.codec.binary.Base32
import org.apache.commons.codec.binary.Hex
import java.security.SecureRandom

class TOTPSecretKey private constructor(private val bytes: ByteArray) {
    enum class KeyRepresentation { BASE32, HEX }

    val secret: ByteArray get() = bytes.copyOf()

    fun to(representation: KeyRepresentation): String = when (representation) {
        KeyRepresentation.BASE32 -> Base32().encodeToString(bytes).trimEnd('=')
        KeyRepresentation.HEX -> Hex.encodeHexString(bytes)
    }

    override fun equals(other: Any?) = other is TOTPSecretKey && other.bytes.contentEquals(bytes)
    override fun hashCode() = bytes.contentHashCode()

    companion object {
        @JvmStatic
        fun from(representation: KeyRepresentation, text: String): TOTPSecretKey = TOTPSecretKey(when (representation) {
            KeyRepresentation.BASE32 -> Base32().decode(text.uppercase())
            KeyRepresentation.HEX -> Hex.decodeHex(text)
        })

        /** A random key of [length] bytes (20 by default, as authenticator apps expect). */
        @JvmStatic
        @JvmOverloads
        fun random(length: Int = 20): TOTPSecretKey = TOTPSecretKey(ByteArray(length).also { SecureRandom().nextBytes(it) })
    }
}
