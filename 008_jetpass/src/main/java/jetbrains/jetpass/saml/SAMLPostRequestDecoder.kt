/*
 * Turns a Base64 form parameter into an in-memory stream of the request bytes, with no
 * decompression step, unlike the redirect decoder.
 */
package jetbrains.jetpass.saml

import java.io.ByteArrayInputStream
import java.io.InputStream

class SAMLPostRequestDecoder(val requestFormParameter: String) : SAMLRequestDecoder() {

    @Throws(HubSAMLException::class)
    override fun decode(): InputStream {
        val base64Decoded = decodeBase64(requestFormParameter)
        return ByteArrayInputStream(base64Decoded)
    }
}
