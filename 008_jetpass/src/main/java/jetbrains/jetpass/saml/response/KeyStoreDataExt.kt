/*
 * Loads a Base64-encoded PKCS12 key store, using the password from KeyStoreData, and exposes the
 * certificate, public key, private key and an OpenSAML credential of its first key entry. The
 * store and the alias are fixed at construction. Every getter reads them from the store again on
 * each access.
 */
package jetbrains.jetpass.saml.response

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate

import jetbrains.jetpass.api.ssl.KeyStoreData

import org.apache.commons.codec.binary.Base64
import org.opensaml.xml.security.SecurityHelper
import org.opensaml.xml.security.credential.Credential

class KeyStoreDataExt(val keyStoreData: KeyStoreData) {
    val password: CharArray = keyStoreData.password.toCharArray()
    val store: KeyStore
    val keyAlias: String

    init {
        this.store = KeyStore.getInstance("PKCS12")
        // The same password checks the store when it is loaded and, in privateKey, unlocks the key
        // entry.
        ByteArrayInputStream(Base64.decodeBase64(keyStoreData.bytes)).use { `in` -> store.load(`in`, password) }
        // the first alias that holds a key entry
        this.keyAlias = store.aliases().asSequence().first { alias -> store.isKeyEntry(alias) }
    }

    val certificate: X509Certificate
        get() {
            val cert = store.getCertificate(keyAlias)
            if (cert !is X509Certificate) throw IllegalStateException("SAML SSL Key certificate is no X.509")
            return cert
        }

    val publicKey: PublicKey
        get() {
            return store.getCertificate(keyAlias).publicKey
        }

    val privateKey: PrivateKey
        get() {
            val key = store.getKey(keyAlias, password)
            if (key !is PrivateKey) throw IllegalStateException("SAML SSL Key is not a private key")
            return key
        }

    /**
     * Builds a new credential on each access from the X.509 certificate and private key under
     * keyAlias.
     */
    val credential: Credential
        get() {
            return SecurityHelper.getSimpleCredential(certificate, privateKey)
        }
}
