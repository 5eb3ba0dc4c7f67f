@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package jetbrains.jetpass.core.security.cert

import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.naming.ldap.LdapName

import jetbrains.jetpass.core.lang.asInstanceOf

import org.apache.commons.codec.binary.Base64
import org.apache.commons.codec.digest.DigestUtils

import sun.security.util.ObjectIdentifier
import sun.security.x509.X500Name

/**
 * The instance of java.security.cert.CertificateFactory that is used for instantiating X509 certificates from
 * byte arrays.
 */
private val factory = CertificateFactory.getInstance("X.509")

/**
 * Accepts PEM text either as is or URL-encoded, and reads only the first certificate in it.
 */
fun deserializePemToX509(pemString: String): X509Certificate {
    // Raw PEM has line breaks or spaces, so it is used as is. Text without them is taken as
    // URL-encoded, which turns "+" into a space before Base64 decoding.
    val urlEncodedString = if (pemString.contains("\n")
            || pemString.contains("\r")
            || pemString.contains(" "))
        pemString
    else
        URLDecoder.decode(pemString, Charsets.UTF_8.name())

    // Cutting at the first END marker drops any later certificates. The suffix removal only acts
    // if the END marker is not the first one in the text.
    val encodedString = urlEncodedString
        .substringBefore("-----END CERTIFICATE-----")
        .replace("\n", "")
        .removePrefix("-----BEGIN CERTIFICATE-----")
        .removeSuffix("-----END CERTIFICATE-----")

    // Base64 decoding skips characters outside its alphabet, such as "\r" or spaces left after the
    // trim, so the decoded bytes are not affected by them.
    return ByteArrayInputStream(Base64.decodeBase64(encodedString.trim())).use {
        factory.generateCertificate(it).asInstanceOf<X509Certificate>()
    }
}

/**
 * The Base64 body is written as one unbroken line, and there is no trailing newline after the END
 * marker.
 */
fun X509Certificate.serializeToPEM(): String =
    "-----BEGIN CERTIFICATE-----\n" +
    java.util.Base64.getEncoder().encodeToString(encoded) + "\n" +
    "-----END CERTIFICATE-----"

/**
 * SHA-1 over the DER encoding, as 40 lowercase hex characters.
 */
fun X509Certificate.thumbprint(): String =
    DigestUtils.sha1Hex(encoded)

/**
 * Extracts the value of the given relative distinguished name (RDN) from this certificate subject distinguished name.
 *
 * @param rdn the RDN to look in the certificate subject distinguished name (either an OID - "2.5.4.3"
 * or attribute name - "CN").
 * @return the value of the given RDN or `null` if the requested RDN is not found in the certificate subject
 * distinguished name.
 */
fun X509Certificate.extractSubjectDnRdn(rdn: String): String? =
    this.searchInSubjectDNByOid(rdn) ?: this.searchInSubjectDNByName(rdn)

fun X509Certificate.searchInSubjectDNByOid(oid: String): String? =
// e.g. 2.5.4.3 for common name
//      2.5.4.5 for serial number
    try {
        val subjectDN = subjectDN
        if (subjectDN is X500Name) {
            subjectDN.findMostSpecificAttribute(ObjectIdentifier.of(oid.removePrefix("OID.")))?.asString

        } else {
            null
        }
    } catch (ex: Exception) {
        null
    }

/**
 * The type is compared case-sensitively, so "cn" does not match "CN". Of repeated attributes the
 * first one in the LdapName list is returned.
 */
fun X509Certificate.searchInSubjectDNByName(name: String): String? =
// e.g. CN - Common Name
//      SERIALNUMBER - Serial number
    LdapName(subjectDN.name).rdns.firstOrNull { it.type == name }?.value?.toString()
