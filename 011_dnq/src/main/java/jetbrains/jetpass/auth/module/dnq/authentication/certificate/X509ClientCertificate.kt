/*
 * Adapts a standard X509Certificate to the ClientCertificate interface. Thumbprint and RDN lookup
 * are handed to shared certificate helpers.
 */
package jetbrains.jetpass.auth.module.dnq.authentication.certificate

import java.security.cert.X509Certificate

import jetbrains.jetpass.core.security.cert.extractSubjectDnRdn
import jetbrains.jetpass.core.security.cert.thumbprint

class X509ClientCertificate(val x509: X509Certificate) : ClientCertificate {

    /**
     * Takes the name string of the certificate's subject principal.
     */
    override val subjectDN: String
        get() = x509.subjectDN.name

    override fun thumbprint(): String = x509.thumbprint()

    override fun extractSubjectDnRdn(rdn: String): String? = x509.extractSubjectDnRdn(rdn)
}
