/*
 * Carries one certificate-validation failure as an unchecked exception that holds a
 * machine-readable `code`, a human message, an optional cause and a string map of details. The
 * constructor is private, so every instance comes from one of the companion factory methods. Each
 * factory pairs exactly one code constant with a message built from the caller's `presentation`
 * text and fills `parameters` with fields such as the subject DN, issuer DN, validity bounds or
 * the revocation list URL. Callers can branch on `code` and read `parameters` rather than parsing
 * the message.
 */
package jetbrains.jetpass.core.security.cert

import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * A generic class for all the exceptions thrown during certificates validation.
 */
class CertificateValidationException private constructor(
    val code: String,
    message: String,
    cause: Throwable?,
    vararg params: Pair<String, String>
) : RuntimeException(message, cause) {

    /**
     * Eight code constants and eight factories, one factory per code, and every factory puts both
     * "presentation" and "subjectDn" into the parameters, so a handler can always read those two
     * keys.
     */
    companion object {
        /**
         * These codes are public constants, so code that catches the exception can compare `code`
         * against them directly; the factories are the only place they are attached to an
         * instance.
         */
        const val CERT_EXPIRED = "validation-certificate-expired"
        const val CERT_NOT_YET_VALID = "validation-certificate-not-yet-valid"
        const val CERT_ISSUER_NOT_TRUSTED = "validation-certificate-issuer-not-trusted"
        const val CERT_REVOKED = "validation-certificate-revoked"
        const val REVOCATION_LIST_INACCESSIBLE = "validation-certificate-revocation-list-inaccessible"
        /**
         * Used by `failedValidation` for any failure that is not about trust, validity dates,
         * revocation, missing issuers or CA use; its cause is kept for the detail.
         */
        const val FAILED_TO_VALIDATE = "validation-certificate-failed"
        /**
         * Chosen by `trustedIssuersRequired` when validation cannot start because no trusted
         * issuers were found, and it is created without a cause.
         */
        const val TRUSTED_ISSUERS_REQUIRED = "validation-certificate-trusted-issuers-required"
        const val CA_NOT_ALLOWED = "validation-certificate-ca-not-allowed"

        /**
         * Only `certNotYetValid` and `certExpired` use this formatter, and only in their message
         * text. The pattern stops at minutes, so seconds in `notBefore` and `notAfter` are dropped
         * from the message, while the matching parameters keep the full epoch milliseconds from
         * `Date.time`.
         */
        private val DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm").apply {
            // The messages append a literal "GMT" after the formatted date, so this zone has to
            // stay GMT for the text to be correct; the epoch-millisecond parameters do not depend
            // on any zone.
            timeZone = TimeZone.getTimeZone("GMT")
        }

        /**
         * The issuer of the certificate is not trusted or its signature is invalid.
         */
        fun notTrustedChain(
            certificate: X509Certificate, presentation: String, cause: Exception
        ): CertificateValidationException = CertificateValidationException(
            CERT_ISSUER_NOT_TRUSTED,
            "The issuer of the [$presentation] certificate is not trusted or the certificate signature is invalid",
            cause,
            "presentation" to presentation,
            "subjectDn" to certificate.subjectDN.name,
            "issuerDn" to certificate.issuerDN.name
        )

        /**
         * Another certificate failure not related to its trustworthiness.
         */
        fun failedValidation(
            certificate: X509Certificate, presentation: String, cause: Exception
        ): CertificateValidationException = CertificateValidationException(
            FAILED_TO_VALIDATE,
            "Failed to validate [$presentation] certificate",
            cause,
            "presentation" to presentation,
            "subjectDn" to certificate.subjectDN.name,
            "issuerDn" to certificate.issuerDN.name
        )

        /**
         * The `notBefore` attribute of the certificate is set to a future date.
         */
        fun certNotYetValid(
            certificate: X509Certificate, presentation: String, cause: CertificateNotYetValidException
        ): CertificateValidationException =
            CertificateValidationException(
                CERT_NOT_YET_VALID,
                "Certificate [$presentation] is not valid until ${DATE_FORMAT.format(certificate.notBefore)} GMT",
                cause,
                "presentation" to presentation,
                "subjectDn" to certificate.subjectDN.name,
                "notBefore" to certificate.notBefore.time.toString()
            )

        /**
         * The `notAfter` attribute of the certificate is set to a past date.
         */
        fun certExpired(
            certificate: X509Certificate, presentation: String, cause: CertificateExpiredException
        ): CertificateValidationException = CertificateValidationException(
            CERT_EXPIRED,
            "Certificate [$presentation] is not valid after ${DATE_FORMAT.format(certificate.notAfter)} GMT",
            cause,
            "presentation" to presentation,
            "subjectDn" to certificate.subjectDN.name,
            "notAfter" to certificate.notAfter.time.toString()
        )

        /**
         * Certificate was revoked.
         */
        fun certRevoked(certificate: X509Certificate, presentation: String): CertificateValidationException =
            CertificateValidationException(
                CERT_REVOKED,
                "Certificate [$presentation] was revoked",
                null,
                "presentation" to presentation,
                "subjectDn" to certificate.subjectDN.name
            )

        /**
         * The revocation list at the given URL cannot be accessed.
         */
        fun revocationListInaccessible(
            certificate: X509Certificate, presentation: String, crlUrl: String, cause: Exception
        ): CertificateValidationException = CertificateValidationException(
            REVOCATION_LIST_INACCESSIBLE,
            "Revocation list [$crlUrl] of certificate [$presentation] is not accessible",
            cause,
            "presentation" to presentation,
            "subjectDn" to certificate.subjectDN.name,
            "crlUrl" to crlUrl,
            "cause" to (cause.message ?: "empty")
        )

        /**
         * Exception for the special case when the trusted issuers weren't specified.
         */
        fun trustedIssuersRequired(
            certificate: X509Certificate, presentation: String
        ): CertificateValidationException = CertificateValidationException(
            TRUSTED_ISSUERS_REQUIRED,
            "Couldn't validate certificate [$presentation] because no trusted issuers were found",
            null,
            "presentation" to presentation,
            "subjectDn" to certificate.subjectDN.name
        )

        /**
         * Exception for the special case when the provided certificate is CA.
         */
        fun caNotAllowed(
            certificate: X509Certificate, presentation: String
        ): CertificateValidationException = CertificateValidationException(
            CA_NOT_ALLOWED,
            "Certificate [$presentation] is not valid as you can't use CA or intermediate certificates for " +
                    "authentication",
            null,
            "presentation" to presentation,
            "subjectDn" to certificate.subjectDN.name
        )
    }

    /**
     * Built from the factory's vararg pairs. When a key appears more than once, `toMap` keeps the
     * last value. With no pairs the map is empty, but every shown factory passes at least two
     * pairs. The `code` is not copied into this map.
     */
    val parameters = params.toMap()
}
