/*
 * Holds one SSH public key as its base64 wire-format blob plus a comment, and derives views of it
 * on demand. Each getter decodes the blob again with SSH2DataBuffer, whose first field is the
 * algorithm name. getPublicKey passes that same buffer to a per-algorithm decoder that reads the
 * remaining fields in order. getOpenSSH reuses the name to rebuild a one-line key, and
 * getFingerPrint hashes the whole blob.
 */
package jetbrains.jetpass.ssh

import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.DSAPublicKeySpec
import java.security.spec.RSAPublicKeySpec

import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.SSH2DSA_ERROR_DECODING_PUBLIC_KEY_BLOB
import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.SSH2RSA_ERROR_DECODING_PUBLIC_KEY_BLOB
import jetbrains.jetpass.ssh.PublicKeyParseException.ErrorCode.UNKNOWN_PUBLIC_KEY_CERTIFICATE_FORMAT
import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.binary.Hex
import org.apache.commons.codec.digest.DigestUtils

class PublicKeyData(val base64: String, val comment: String = "") {
    @Throws(PublicKeyParseException::class)
    fun getPublicKey(): PublicKey {
        val decoded = Base64.decodeBase64(base64)
        val buffer = SSH2DataBuffer(decoded)
        // Only these two names are accepted, and the buffer is left just after the name, which the
        // decoders rely on.
        return when (buffer.readString()) {
            "ssh-dss" -> decodeDSAPublicKey(buffer)
            "ssh-rsa" -> decodeRSAPublicKey(buffer)
            else -> throw PublicKeyParseException(UNKNOWN_PUBLIC_KEY_CERTIFICATE_FORMAT)
        }
    }

    fun getOpenSSH(): String {
        val decoded = Base64.decodeBase64(base64)
        val buffer = SSH2DataBuffer(decoded)
        val type = buffer.readString()
        // With the default empty comment the result ends in a space, e.g. "ssh-rsa AAAA... ".
        return "$type $base64 $comment"
    }

    @Throws(PublicKeyParseException::class)
    fun getFingerPrint(): String {
        fun insertSeparators(hexChars: CharArray): String {
            val builder = StringBuilder()
            hexChars.forEachIndexed { index, char ->
                if (index > 0 && index % 2 == 0) {
                    builder.append(':')
                }
                builder.append(char)
            }
            return builder.toString()
        }

        return run {
            val decoded = Base64.decodeBase64(base64)
            // The digest covers the decoded binary blob, not the base64 text.
            val md5sum = DigestUtils.md5(decoded)
            val hex = Hex.encodeHex(md5sum)
            insertSeparators(hex)
        }
    }

    @Throws(PublicKeyParseException::class)
    private fun decodeRSAPublicKey(buffer: SSH2DataBuffer): PublicKey {
        // The RSA blob stores the exponent before the modulus, so e is read first even though the
        // spec takes (n, e).
        val e = buffer.readMPint()
        val n = buffer.readMPint()
        try {
            val rsaKeyFact = KeyFactory.getInstance("RSA")
            val rsaPubSpec = RSAPublicKeySpec(n, e)
            return rsaKeyFact.generatePublic(rsaPubSpec)
        } catch (ex: Exception) {
            throw PublicKeyParseException(SSH2RSA_ERROR_DECODING_PUBLIC_KEY_BLOB, ex)
        }
    }

    @Throws(PublicKeyParseException::class)
    private fun decodeDSAPublicKey(buffer: SSH2DataBuffer): PublicKey {
        // Fields come in wire order p, q, g, y, while DSAPublicKeySpec wants y first.
        val p = buffer.readMPint()
        val q = buffer.readMPint()
        val g = buffer.readMPint()
        val y = buffer.readMPint()
        try {
            val dsaKeyFact = KeyFactory.getInstance("DSA")
            val dsaPubSpec = DSAPublicKeySpec(y, p, q, g)
            return dsaKeyFact.generatePublic(dsaPubSpec)
        } catch (e: Exception) {
            throw PublicKeyParseException(SSH2DSA_ERROR_DECODING_PUBLIC_KEY_BLOB, e)
        }
    }
}
