/*
 * Decodes a request carried in a query parameter: the Base64 text is decoded to bytes, which are
 * then wrapped in a raw-DEFLATE decompressing stream for the caller to read.
 */
package jetbrains.jetpass.saml

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

class SAMLRedirectRequestDecoder(val requestQueryParameter: String) : SAMLRequestDecoder() {

    @Throws(HubSAMLException::class)
    override fun decode(): InputStream {
        val base64Decoded = decodeBase64(requestQueryParameter)
        return inflate(base64Decoded)
    }

    @Throws(HubSAMLException::class)
    protected fun inflate(bytes: ByteArray): InputStream {
        // Decompression happens lazily as the returned stream is read; this step only wraps the
        // bytes.
        try {
            val bytesIn = ByteArrayInputStream(bytes)
            // raw DEFLATE data, without zlib header
            return InflaterInputStream(bytesIn, Inflater(true))
        } catch (e: Exception) {
            throw HubSAMLException.cantDeflateRequest(e)
        }
    }
}
