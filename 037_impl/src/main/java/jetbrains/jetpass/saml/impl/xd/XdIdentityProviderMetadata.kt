/*
 * The hub's SAML identity provider settings, stored as a single record that xdSingleton creates on
 * first use. On creation, the entity ID comes from the hub's home URL and the name ID type
 * defaults to email. A new 2048-bit RSA key with a self-signed certificate is stored as a PKCS12
 * key store, linked through key.
 */
package jetbrains.jetpass.saml.impl.xd

import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Base64
import java.util.Date
import java.util.UUID
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.pojo.api.ssl.KeyStoreDataImpl
import jetbrains.jetpass.saml.response.SupportedNameIdType
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObjectNaturalEntityType
import jetbrains.jetpass.userManagement.persistence.dnq.xdSingleton
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * The hub as a SAML 2.0 identity provider: one record, made on first use with the hub's entity ID
 * and a new RSA key whose self-signed certificate signs the responses.
 */
class XdIdentityProviderMetadata(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdIdentityProviderMetadata>("JPIdentityProviderMetadata") {
        val instance: XdIdentityProviderMetadata by xdSingleton(XdIdentityProviderMetadata) {
            name = "SAML 2.0 Identity Provider"
            samlEntityID = "${XdRoots.rootService.homeUrl?.removeSuffix("/") ?: "hub"}/api/rest/saml2"
            nameIdType = SupportedNameIdType.EMAIL.uri
            // $uuid is this record's own id, so the store's name belongs to it; samlEntityID is
            // set above because the certificate's subject is built from it.
            key = XdKeyStore.new("SAML 2.0 Identity Provider key $uuid", newSigningKey(samlEntityID))
        }

        private fun newSigningKey(entityId: String): KeyStoreDataImpl {
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            // Characters that have meaning in an X.500 name become '_', so "urn:a=b" gives
            // "CN=urn:a_b".
            val subject = X500Name("CN=" + entityId.replace(Regex("[,=+<>#;\"\\\\]"), "_"))
            val now = System.currentTimeMillis()
            // Issuer and subject are the same, which makes the certificate self-signed; the serial
            // is the current time in milliseconds, and validity runs ten 365-day years from now.
            val holder = JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now), Date(now),
                    Date(now + 10L * 365 * 24 * 3600 * 1000), subject, pair.public)
                    .build(JcaContentSignerBuilder("SHA256withRSA").build(pair.private))
            // One random password protects both the key entry and the store, and it is kept beside
            // the Base64 bytes in the returned data.
            val password = UUID.randomUUID().toString()
            val store = KeyStore.getInstance("PKCS12").apply {
                // load(null, null) creates an empty store, which is needed before an entry can be
                // set.
                load(null, null)
                setKeyEntry("saml", pair.private, password.toCharArray(), arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
            }
            val bytes = ByteArrayOutputStream().also { store.store(it, password.toCharArray()) }.toByteArray()
            return KeyStoreDataImpl(Base64.getEncoder().encodeToString(bytes), password)
        }
    }

    /**
     * Falls back to the entity ID when no name is set.
     */
    override val presentation: String get() = name ?: samlEntityID

    var name by xdStringProp()
    /** Stored under "entityId", as the service providers' one. */
    var samlEntityID by xdRequiredStringProp(dbName = "entityId")
    var nameIdType by xdRequiredStringProp()
    var key by xdLink0_1(XdKeyStore)
}
