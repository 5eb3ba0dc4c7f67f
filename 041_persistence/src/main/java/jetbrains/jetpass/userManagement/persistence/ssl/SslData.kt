package jetbrains.jetpass.userManagement.persistence.ssl

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import jetbrains.jetpass.api.ssl.CertificateInfo
import java.security.KeyStore
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Base64

/** A certificate of a key store, under its alias. */
data class CertificateData(val alias: String?, val certificate: Certificate) : CertificateInfo {
    /**
     * Alias is null, so equality then compares the certificate alone.
     */
    constructor(certificate: Certificate) : this(null, certificate)

    /** The subject's distinguished name; null for a certificate that is not X.509. */
    override val subject: String?
        get() = (certificate as? X509Certificate)?.subjectX500Principal?.name

    /** The encoded certificate in Base64, as the certificate entities store it. */
    fun printBase64(): String = Base64.getMimeEncoder().encodeToString(certificate.encoded)
}

/** An entry of a key store, under its alias. */
data class KeyStoreEntry(val alias: String, val entry: KeyStore.Entry)

/** A key store that settings still use can't be deleted; the message names them. */
class CantRemoveKeyStoreException(keyStore: XdKeyStore, violations: List<IncomingLinkViolation>) : DataIntegrityViolationException(
    "Key store ${keyStore.name} is in use: " + violations.flatMap { it.createPerTypeErrorMessage() }.joinToString("; "),
    keyStore.entity
)
