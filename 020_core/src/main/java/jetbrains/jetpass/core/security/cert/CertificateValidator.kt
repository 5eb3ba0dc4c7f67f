package jetbrains.jetpass.core.security.cert

import java.security.Security
import java.security.cert.CertPathBuilder
import java.security.cert.CertPathBuilderException
import java.security.cert.CertStore
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.CollectionCertStoreParameters
import java.security.cert.PKIXBuilderParameters
import java.security.cert.PKIXCertPathBuilderResult
import java.security.cert.TrustAnchor
import java.security.cert.X509CertSelector
import java.security.cert.X509Certificate
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Base64
import java.util.Date

import mu.KLogging

import org.bouncycastle.jce.provider.BouncyCastleProvider

object CertificateValidator : KLogging() {

    init {
        // Registering the provider when the object is first used lets the CertStore and
        // CertPathBuilder lookups below request it by name.
        Security.addProvider(BouncyCastleProvider())
    }

    fun validate(
        certificate: X509Certificate,
        trustedIssuers: List<X509Certificate>,
        intermediates: List<X509Certificate>,
        emailRdn: String
    ) {
        val presentation = certificate.getPresentation(emailRdn)
        val cert = Cert(certificate, presentation)

        // Local checks run before the costlier path build; the first failing check throws, so
        // later checks are skipped.
        assertNotCA(cert)
        assertDates(cert)
        assertTrustedIssuers(cert, trustedIssuers, intermediates)
        assertRevocation(cert)
    }

    private fun assertNotCA(certificate: Cert) {
        //Check that this cert is not a CA (keyCertSign key usage bit)
        if (certificate.x509.keyUsage?.get(5) == true)
            throw CertificateValidationException.caNotAllowed(certificate.x509, certificate.presentation)
    }

    private fun assertDates(certificate: Cert) {
        //This method validates the time status of a certificate: ie check that the certificate
        //is currently within its 'valid from' and 'valid to' dates.
        val now = Date.from(ZonedDateTime.now(ZoneOffset.UTC).toInstant())
        try {
            certificate.x509.checkValidity(now)
        } catch (ex: CertificateExpiredException) {
            throw CertificateValidationException.certExpired(certificate.x509, certificate.presentation, ex)
        } catch (ex: CertificateNotYetValidException) {
            throw CertificateValidationException.certNotYetValid(certificate.x509, certificate.presentation, ex)
        }
    }

    private fun assertRevocation(certificate: Cert) {
        //Revocation status is not checked.
    }

    private fun assertTrustedIssuers(certificate: Cert, trustedIssuers: List<X509Certificate>, intermediates: List<X509Certificate>) {
        if (trustedIssuers.isEmpty())
            throw CertificateValidationException.trustedIssuersRequired(certificate.x509, certificate.presentation)

        val selector = X509CertSelector()
        // The selector pins the end of the built path to exactly this certificate.
        selector.certificate = certificate.x509

        val trustedAnchors = trustedIssuers.map { TrustAnchor(it, null) }.toSet()
        //In case user cert is issued by one of intermediate CAs, we store it with the other intermediates in an extra cert store,
        // which we will provide to the PKIXBuilderParameters, along with list of trusted CAs
        val certStoreParametersTypedCollection = listOf(certificate.x509, *intermediates.toTypedArray())
        val intermediatesStore = CertStore.getInstance(
            "Collection",
            CollectionCertStoreParameters(certStoreParametersTypedCollection),
            BouncyCastleProvider.PROVIDER_NAME
        )
        val pkixParams = PKIXBuilderParameters(trustedAnchors, selector).apply {
            // No CRL or OCSP lookups happen during the path build.
            isRevocationEnabled = false
            addCertStore(intermediatesStore)
        }
        val builder = CertPathBuilder.getInstance(
            "PKIX",
            BouncyCastleProvider.PROVIDER_NAME
        )
        try {
            //We actually mostly need builder to throw an exception in case it can't build the path
            builder.build(pkixParams) as PKIXCertPathBuilderResult
        } catch (ex: CertPathBuilderException) {
            logger.debug { "Failed to validate [${certificate.presentation}]: ${certificate.x509.toPemString()}" }
            throw CertificateValidationException.notTrustedChain(certificate.x509, certificate.presentation, ex)
        } catch (ex: Exception) {
            throw CertificateValidationException.failedValidation(certificate.x509, certificate.presentation, ex)
        }
    }

    internal fun X509Certificate.toPemString(): String {
        val bytes = encoded
        // The base64 body has no line breaks, which keeps the PEM on one log line.
        return "-----BEGIN CERTIFICATE-----${Base64.getEncoder().encodeToString(bytes)}-----END CERTIFICATE-----"
    }

    data class Cert(val x509: X509Certificate, val presentation: String)
}

fun X509Certificate.getPresentation(emailRdn: String): String {
    val email = extractSubjectDnRdn(emailRdn)
    val commonName = extractSubjectDnRdn("CN")
    // If either RDN is missing, the full subject DN is used instead.
    return if (email != null && commonName != null)
        "[Name: $commonName, Email: $email]"
    else
        "[${subjectDN.name}]"
}
