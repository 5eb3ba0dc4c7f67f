package jetbrains.jetpass.auth.module.dnq.authentication.certificate

/**
 * A certificate a browser presented to log in with.
 */
interface ClientCertificate {
    val subjectDN: String

    /**
     * Matched against the thumbprints stored with users' certificate details.
     */
    fun thumbprint(): String

    /** The value of one part of the subject's name (e.g. "CN"); null when the name has none. */
    fun extractSubjectDnRdn(rdn: String): String?
}
