/*
 * Checks `PublicKeyUtil.load` on one RSA key given in OpenSSH form and in RFC 4716 form, and on
 * malformed inputs. Both forms must give the same fingerprint, and each malformed input must fail
 * with its own error code.
 */
package jetbrains.jetpass.ssh

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.security.interfaces.RSAPublicKey

class PublicKeyUtilTest {
    /**
     * The Base64 key blob shared by the tests, whose keys must give the fingerprint below.
     */
    private val blob = "AAAAB3NzaC1yc2EAAAADAQABAAAAgQDrBchzdHzSvz0XbU3/wGIrcd9LB1vUho1pn9jvDRLEFhABZf756aIcX5s3Xfh/" +
        "+Kk2JA/MBsMvi38ubraPJo+O0nQZm1Oz1GpivcVjNtR+5mTOE4bHRvQSRQnP6eHkVhJjkZHGZCrxOkZ9QTGMNu5afhN5l9ZvapD1SY6j2B6moQ=="
    private val fingerprint = "08:18:9b:bf:99:22:13:78:aa:83:62:44:5c:9d:80:84"

    @Test
    fun `reads an OpenSSH key with its comment and fingerprint`() {
        // `getOpenSSH` must return the input unchanged, trailing comment included.
        val key = PublicKeyUtil.load("ssh-rsa $blob test@host")
        assertEquals(fingerprint, key.getFingerPrint())
        assertEquals("ssh-rsa $blob test@host", key.getOpenSSH())
        assertEquals(1024, (key.getPublicKey() as RSAPublicKey).modulus.bitLength())
    }

    @Test
    fun `reads an RFC 4716 key with a continued comment header`() {
        // `trimIndent` removes the common indent, so the blob's 70-character lines are joined with
        // that same indent to stay aligned. The comment header continues past the backslash onto
        // the next line.
        val key = PublicKeyUtil.load("""
            ---- BEGIN SSH2 PUBLIC KEY ----
            Comment: "1024-bit RSA, \
            converted"
            ${blob.chunked(70).joinToString("\n            ")}
            ---- END SSH2 PUBLIC KEY ----
            """.trimIndent())
        assertEquals(fingerprint, key.getFingerPrint())
        assertEquals(blob, key.base64)
    }

    @Test
    fun `refuses corrupt keys with the failing step`() {
        // `getPublicKey` is called as well, so failures that appear only when the key material is
        // decoded are also caught.
        fun code(key: String) = assertThrows<PublicKeyParseException> { PublicKeyUtil.load(key).getPublicKey() }.errorCode
        assertEquals(PublicKeyParseException.ErrorCode.UNKNOWN_PUBLIC_KEY_FILE_FORMAT, code("rsa-key"))
        assertEquals(PublicKeyParseException.ErrorCode.CORRUPT_OPENSSH_PUBLIC_KEY_STRING, code("ssh-rsa"))
        assertEquals(PublicKeyParseException.ErrorCode.CORRUPT_SECSSH_PUBLIC_KEY_STRING,
            code("---- BEGIN SSH2 PUBLIC KEY ----\n$blob\n"))
        // The blob cut to its first 40 characters, so reading its bytes fails.
        assertEquals(PublicKeyParseException.ErrorCode.CORRUPT_BYTE_ARRAY_ON_READ, code("ssh-rsa ${blob.take(40)}"))
        assertEquals(PublicKeyParseException.ErrorCode.UNKNOWN_PUBLIC_KEY_CERTIFICATE_FORMAT,
            code("ssh-rsa AAAAB3NzaC1rZXk= x"))
    }
}
