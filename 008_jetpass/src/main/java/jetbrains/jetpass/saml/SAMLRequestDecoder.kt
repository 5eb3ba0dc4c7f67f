/*
 * Base for the request decoders: each subclass turns its stored parameter into an InputStream
 * through decode and shares the Base64 helper below.
 */
package jetbrains.jetpass.saml

import java.io.InputStream

import org.apache.commons.codec.binary.Base64

abstract class SAMLRequestDecoder {

    @Throws(HubSAMLException::class)
    abstract fun decode(): InputStream

    /**
     * Exceptions from the codec are rethrown as HubSAMLException.
     */
    @Throws(HubSAMLException::class)
    protected fun decodeBase64(input: String): ByteArray {
        try {
            return Base64.decodeBase64(input)
        }
        catch (e: Exception) {
            throw HubSAMLException.cantDecodeBase64Request(e)
        }
    }
}
