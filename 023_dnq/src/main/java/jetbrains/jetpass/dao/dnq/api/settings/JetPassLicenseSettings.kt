/*
 * Exposes stored license settings through the LicenseSettings API, reading every property of the
 * persistent entity xd inside legacyTransactional. Decoding the stored license and working out why
 * it may be invalid is left to HubLicenseCache. Linked users, groups and the service are turned
 * into API objects through the container's DAOs. JetPassLicenseInfo is a read-only adapter over a
 * decoded License that turns its epoch-millisecond times into Calendar values.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import java.util.Calendar

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.jetpass.userManagement.persistence.license.totalUserCount
import jetbrains.ring.license.InvalidLicenseException
import jetbrains.ring.license.License

class JetPassLicenseSettings(settings: XdLicenseSettings,
                             container: JetPassDAOContainer,
                             private val licenseCache: HubLicenseCache) : JetPassSettings<XdLicenseSettings>(settings, container), LicenseSettings {

    override fun getLicenseKey() = legacyTransactional { xd.licenseKey }

    override fun getLicenseName() = legacyTransactional { xd.licenseName }

    /**
     * Linked entities are converted through the user DAO, so callers get API users rather than
     * persistence entities.
     */
    override fun getUsers() = legacyTransactional { xd.users.toSequence(container.jetPassUserDAO) }

    override fun getAutoJoinGroups() = legacyTransactional { xd.autoJoinGroups.toSequence(container.jetPassUserGroupDAO) }

    // Yields null when the stored license cannot be decoded.
    override fun getLicenseInfo(): JetPassLicenseInfo? =
            legacyTransactional {
                try {
                    val license = licenseCache.getLicense(xd)
                    val licenseKey = xd.licenseKey
                    // The reason is derived from the owning service, the decoded license and the
                    // raw stored key together, and may itself be null.
                    JetPassLicenseInfo(license, licenseCache.getInvalidityReason(xd.service, license, licenseKey))
                } catch (e: InvalidLicenseException) {
                    null
                }
            }

    override fun getService() =
            legacyTransactional { xd.service?.wrapIfCanReadOrNull(container.jetPassServiceDAO) }

    val availableLicenses: Int?
        get() {
            return legacyTransactional {
                try {
                    // Reading this entity property can throw InvalidLicenseException, which is
                    // turned into null instead of reaching the caller.
                    xd.availableLicenses
                } catch (e: InvalidLicenseException) {
                    null
                }
            }
        }

    class JetPassLicenseInfo(private val license: License,
                             val invalidityReason: String?) : LicenseSettings.LicenseInfo {

        /**
         * Product and license type are exposed as their numeric type codes, not as the enum-like
         * objects.
         */
        override fun getProduct(): Int = license.product.type

        override fun getLicenseType(): Int = license.licenseType.type

        override fun getMajorVersion(): Int = license.majorVersion

        override fun getMinorVersion(): Int = license.minorVersion

        override fun getBuildNumber(): Int = license.buildNumber

        override fun getUserCount(): Int = license.totalUserCount

        fun getExpirationDate() = license.expirationTime.toCalendar()

        fun getFreeUpdateEnd() = license.upgradeExpirationTime.toCalendar()

        override fun isHosted(): Boolean = license.isHosted

        override fun isChangeYouTrackLogoForbidden(): Boolean = license.isLogoChangeForbidden

        override fun isGuestBanForbidden(): Boolean = license.isGuestBanForbidden

        /**
         * Each call builds a fresh Calendar in the default time zone and locale, so 0 gives
         * midnight on 1 January 1970 UTC.
         */
        private fun Long.toCalendar(): Calendar = Calendar.getInstance().apply { timeInMillis = this@toCalendar }
    }
}
