package jetbrains.jetpass.userManagement.persistence.license

import java.util.concurrent.ConcurrentHashMap
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.License
import jetbrains.ring.license.reader.LicenseReader
import kotlinx.dnq.query.size
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

/**
 * The licences the hub holds, each read once from its name and key by the licence library and
 * kept until the name or key changes. A key the library refuses is refused here too, with the
 * library's reason.
 */
@Component("licenseCache")
class HubLicenseCache {

    /**
     * Holds either the read licence or the library's refusal, so a refused key is not read again.
     */
    private class Read(val license: License?, val failure: InvalidLicenseException?)

    /**
     * Keyed by name and key together, so a changed name or key gets its own entry.
     */
    private val reads = ConcurrentHashMap<Pair<String, String>, Read>()

    /**
     * The licence of the settings; InvalidLicenseException when it has none or the key is refused.
     */
    fun getLicense(settings: XdLicenseSettings): License = read(settings.licenseName, settings.licenseKey)

    private fun read(name: String?, key: String?): License {
        /**
         * A blank name or key is refused before the library sees it and is never cached.
         */
        if (name.isNullOrBlank() || key.isNullOrBlank()) {
            throw InvalidLicenseException("No licence is set")
        }
        val read = reads.getOrPut(name to key) {
            try {
                Read(LicenseReader().read(name, key), null)
            } catch (e: InvalidLicenseException) {
                Read(null, e)
            }
        }
        /**
         * failure is set whenever license is null, so this rethrows the cached refusal.
         */
        return read.license ?: throw read.failure!!
    }

    /**
     * Why the licence does not fit the service it is for, or null when it does: it has expired,
     * or the service has more users than it covers.
     */
    fun getInvalidityReason(service: XdService?, license: License, licenseKey: String?): String? = when {
        // An expirationTime of zero or less means no expiry. Expired means from 1 up to, but not
        // including, the current time.
        license.expirationTime in 1 until System.currentTimeMillis() -> "The licence has expired"
        // A service with no licence link counts as 0 users. An unlimited licence never fails this
        // check.
        !license.isUnlimited() && service != null && (service.license?.users?.size() ?: 0) > license.totalUserCount ->
            "The licence covers ${license.totalUserCount} users"
        else -> null
    }

    /**
     * InvalidLicenseException when the licence of the settings is missing, refused or does not fit
     * its service.
     */
    fun checkLicense(settings: XdLicenseSettings) {
        // Reading comes first, so a missing or refused licence throws the library's reason before
        // any fit check.
        val license = getLicense(settings)
        getInvalidityReason(settings.service, license, settings.licenseKey)?.let { throw InvalidLicenseException(it) }
    }

    /**
     * Keeps the users of the licence within its limit: those past the limit lose the licence.
     * Nothing changes when the licence cannot be read.
     */
    fun applyConstraints(settings: XdLicenseSettings) {
        val license = try {
            getLicense(settings)
        } catch (e: InvalidLicenseException) {
            // A missing or refused licence leaves the users as they are.
            return
        }
        if (license.isUnlimited()) return
        val users = settings.users.toList()
        // Keeps the first totalUserCount users in list order. For example, a limit of 5 with 8
        // users removes the last 3.
        users.drop(license.totalUserCount.coerceAtLeast(0)).forEach { settings.users.remove(it) }
    }

    /**
     * The licence of the hub itself.
     */
    val hostLicenseChecker: HostLicenseChecker
        get() = HostLicenseChecker()

    private fun hubLicense() = XdRoots.hubLicense

    /**
     * Each read of hostLicenseChecker makes a new checker, but all of them share this cache.
     */
    inner class HostLicenseChecker {
        /**
         * The hub's licence; InvalidLicenseException when it has none or it is refused.
         */
        val license: License
            get() = legacyTransactional { getLicense(hubLicense()) }

        /**
         * InvalidLicenseException when the hub has no licence it may run with.
         */
        fun checkBasicValidity() {
            // Runs inside a transaction so the hub's licence settings can be read.
            legacyTransactional { checkLicense(hubLicense()) }
        }
    }
}

/**
 * The number of users the licence covers; negative for no limit.
 */
val License.totalUserCount: Int
    get() = userCount

/**
 * A negative userCount means no limit. Zero is a limit of no users.
 */
fun License.isUnlimited(): Boolean = userCount < 0
