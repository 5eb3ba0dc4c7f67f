package jetbrains.jetpass.api.ssl

/**
 * What a certificate tells about itself.
 */
interface CertificateInfo {
    /**
     * Null when the certificate names no subject.
     */
    val subject: String?
}
