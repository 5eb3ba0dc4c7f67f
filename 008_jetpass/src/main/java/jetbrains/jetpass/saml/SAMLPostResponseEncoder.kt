/*
 * Produces the Base64 text of a document string by encoding its UTF-8 bytes.
 */
package jetbrains.jetpass.saml

import org.apache.commons.codec.binary.Base64

class SAMLPostResponseEncoder(val document: String) {

    fun encode(): String {
        val bytes = document.toByteArray(Charsets.UTF_8)
        return encodeBase64(bytes)
    }

    /**
     * Any failure from the codec is rethrown as HubSAMLException.
     */
    @Throws(HubSAMLException::class)
    protected fun encodeBase64(bytes: ByteArray): String {
        try {
            return Base64.encodeBase64String(bytes)
        }
        catch (e: Exception) {
            throw HubSAMLException.cantDecodeBase64Request(e)
        }
    }
}
