/*
 * Stores a trusted certificate under a unique name, with its DER bytes kept as Base64 text in a
 * blob. javaCertificate turns it back into an X.509 object on each read.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

/** A trusted certificate (DER, kept as Base64); a disabled one is kept but not trusted. */
class XdCertificate(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdCertificate>("JPCertificate")

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var data by xdRequiredBlobStringProp()
    var disabled by xdBooleanProp()

    val displayName: String
        get() = name

    /**
     * Parsed anew at every read. The MIME decoder skips line breaks, so wrapped Base64 still
     * decodes. Bad data throws from decode or generateCertificate.
     */
    val javaCertificate: X509Certificate
        get() = CertificateFactory.getInstance("X.509")
            .generateCertificate(ByteArrayInputStream(Base64.getMimeDecoder().decode(data))) as X509Certificate

    override val presentation: String
        get() = name
}
