/*
 * Stores one SSL key store as an entity holding Base64 text and a password, and builds JCA objects
 * from it when asked. Data given to new or write first goes through copy. Copy loads it with
 * guessTypeAndLoad, requires exactly one key entry, and re-packs that entry as PKCS12 under a
 * random password. Only the re-packed form is saved. get decodes the saved text as PKCS12, and
 * certificates, keyPair and loadKeyManagers are all built on it.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.UUID

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.xml.bind.DatatypeConverter

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.ssl.KeyStoreData
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.ssl.KeyStoreDataImpl
import jetbrains.jetpass.userManagement.persistence.ssl.CantRemoveKeyStoreException
import jetbrains.jetpass.userManagement.persistence.ssl.CertificateData
import jetbrains.jetpass.userManagement.persistence.ssl.KeyStoreEntry

import kotlinx.dnq.xdRequiredBlobStringProp
import kotlinx.dnq.xdRequiredStringProp

class XdKeyStore(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdKeyStore>("KeyStore") {
        /**
         * When name is null it is left unset here; the given data is never stored as-is, only its
         * re-packed copy.
         */
        fun new(name: String?, data: KeyStoreData): XdKeyStore = new {
            if (name != null) this.name = name
            write(data)
        }
        private const val PKCS12_STORE_TYPE = "PKCS12"
        /**
         * guessTypeAndLoad tries these in this order, so PKCS12 is attempted before falling back
         * to JKS.
         */
        private val STORE_TYPES = arrayOf(PKCS12_STORE_TYPE, "JKS")
    }

    var name by xdRequiredStringProp(unique = true, trimmed = true)

    var data by xdRequiredBlobStringProp()

    var password by xdRequiredStringProp()

    override val presentation: String get() = name

    /**
     * Aliases without a certificate are dropped by mapNotNull.
     */
    val certificates: Iterable<CertificateData>
        get() = get().aliases().asSequence().mapNotNull { alias ->
            get().getCertificate(alias)?.let { CertificateData(alias, it) }
        }.toList()

    /**
     * Takes the first alias whose key, unlocked with the store password, is a PrivateKey, pairs it
     * with that alias's certificate, and throws if no alias qualifies.
     */
    val keyPair: Pair<PrivateKey, Certificate>
        get() {
            val store = get()
            return store.aliases().asSequence()
                .mapNotNull { alias ->
                    (store.getKey(alias, password.toCharArray()) as? PrivateKey)?.let { it to store.getCertificate(alias) }
                }
                .firstOrNull() ?: throw IllegalStateException("SSL Key Store \"$name\" is malformed")
        }

    /**
     * Re-packs the saved store again, so each call returns new bytes and a new random password
     * rather than the saved ones.
     */
    fun read(): KeyStoreData = copy(KeyStoreDataImpl(data, password))

    fun write(data: KeyStoreData) = copy(data).let {
        this.data = it.bytes
        this.password = it.password
    }

    fun loadKeyManagers(): Array<KeyManager> = legacyTransactional {
        val keyStore = get()
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            // The store password also unlocks the key, because copy protects the store and its
            // entry with the same password.
            init(keyStore, password.toCharArray())
        }.keyManagers
    }

    fun createIncomingLinksException(linkViolations: List<IncomingLinkViolation>): DataIntegrityViolationException {
        return legacyTransactional { CantRemoveKeyStoreException(this@XdKeyStore, linkViolations) }
    }

    // Re-packs the single key entry into a PKCS12 store protected by a freshly generated password
    private fun copy(data: KeyStoreData): KeyStoreData {
        // Fails when the bytes are empty or when no listed type loads with the given password.
        val loaded = guessTypeAndLoad(data) ?: throw RuntimeException("Failed to load store data")
        val givenPassword = KeyStore.PasswordProtection(data.password.toCharArray())

        // Trusted-certificate entries are skipped. Each key is read with the store's own password,
        // so the entry password must match it.
        val entryList = loaded.aliases().asSequence()
            .filter { loaded.isKeyEntry(it) }
            .map { KeyStoreEntry(it, loaded.getEntry(it, givenPassword)) }
            .toList()
        if (entryList.isEmpty()) {
            throw RuntimeException("Keys are not found")
        } else if (entryList.size > 1) {
            throw RuntimeException("KeyStores with multiple entries are not supported")
        }

        val newPassword = UUID.randomUUID().toString()
        val password = KeyStore.PasswordProtection(newPassword.toCharArray())
        val store = KeyStore.getInstance(PKCS12_STORE_TYPE)
        // Loading with nulls creates an empty store, which setEntry requires.
        store.load(null, null)
        for (entry in entryList) {
            store.setEntry(entry.alias, entry.entry, password)
        }
        // Closing a ByteArrayOutputStream keeps its buffer, so toByteArray still works after use
        // returns.
        val out = ByteArrayOutputStream().use {
            store.store(it, newPassword.toCharArray())
            it
        }
        return KeyStoreDataImpl(DatatypeConverter.printBase64Binary(out.toByteArray()), newPassword)
    }

    private fun guessTypeAndLoad(data: KeyStoreData): KeyStore? {
        if (data.bytes.isNullOrEmpty()) {
            return null
        }
        val storeBytes = DatatypeConverter.parseBase64Binary(data.bytes)
        for (storeType in STORE_TYPES) {
            try {
                val store = KeyStore.getInstance(storeType)
                // A failed load is logged and the next type is tried; null comes back only if
                // every type fails.
                ByteArrayInputStream(storeBytes).use { store.load(it, data.password.toCharArray()) }
                return store
            } catch (ex: Exception) {
                logger.warn(ex) { "Failed to load key store of type $storeType" }
            }
        }
        return null
    }

    /**
     * Assumes the saved data is PKCS12 as written by copy; any failure is logged and rethrown.
     */
    internal fun get(): KeyStore {
        try {
            val store = KeyStore.getInstance(PKCS12_STORE_TYPE)
            ByteArrayInputStream(DatatypeConverter.parseBase64Binary(data)).use { store.load(it, password.toCharArray()) }
            return store
        } catch (ex: Exception) {
            logger.error(ex) { "Failed to load key store: ${ex.message}" }
            throw ex
        }
    }
}
