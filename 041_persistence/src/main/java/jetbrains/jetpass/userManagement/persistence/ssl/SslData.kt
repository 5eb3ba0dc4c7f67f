package jetbrains.jetpass.userManagement.persistence.ssl

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.jetpass.userManagement.persistence.dnq.XdKeyStore
import java.security.KeyStore
import java.security.cert.Certificate

/** A certificate of a key store, under its alias. */
data class CertificateData(val alias: String?, val certificate: Certificate) {
    constructor(certificate: Certificate) : this(null, certificate)
}

/** An entry of a key store, under its alias. */
data class KeyStoreEntry(val alias: String, val entry: KeyStore.Entry)

/** A key store that settings still use can't be deleted; the message names them. */
class CantRemoveKeyStoreException(keyStore: XdKeyStore, violations: List<IncomingLinkViolation>) : DataIntegrityViolationException(
    "Key store ${keyStore.name} is in use: " + violations.flatMap { it.createPerTypeErrorMessage() }.joinToString("; "),
    keyStore.entity
)
