/*
 * Reads the single stored license and, depending on its product, makes the matching service the
 * root's host service. apply checks the preconditions, decodes the license with LicenseReader,
 * then branches on the product. updateHostService finds the service by applicationName, attaches
 * the license to it and sets it as host. A Hub license changes nothing; any other product is
 * logged as an error.
 */
package jetbrains.hub.server.migration

import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.migration.MigrationImpl
import jetbrains.jetpass.userManagement.persistence.migration.PluggedMigrationImpl
import jetbrains.ring.license.Product
import jetbrains.ring.license.reader.LicenseReader
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import mu.KLogging

/**
 * Picks the host service matching the product of the single installed license
 */
class FindCorrectHostService(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    companion object : KLogging() {
    }

    override fun apply() {
        val licenseName: String
        val licenseKey: String

        val licenseSettings: XdLicenseSettings? = XdRoots.getRootService().license

        // Runs only when exactly one license settings record exists and the root's license has
        // both a name and a key; with zero or several records nothing happens.
        if ((XdLicenseSettings.all().size() == 1) && licenseSettings != null &&
                licenseSettings.licenseKey != null && licenseSettings.licenseName != null) {
            try {
                licenseName = licenseSettings.licenseName!!
                licenseKey = licenseSettings.licenseKey!!

                val license = LicenseReader().read(licenseName, licenseKey)

                when (license.product) {
                    Product.HUB -> {
                        // nothing
                    }
                    Product.YOUTRACK -> updateHostService(licenseSettings, "YouTrack")
                    Product.UPSOURCE -> updateHostService(licenseSettings, "Upsource")
                    else -> {
                        logger.error("Hub is run in standalone mode with a license from ${license.product}")
                        return
                    }
                }
            } catch (e: Exception) {
                // Any failure while reading the license or updating the service is logged as a
                // warning and swallowed, so the migration still completes.
                logger.warn("Hub had a bad license", e)
            }
        }
    }

    private fun updateHostService(licenseSettings: XdLicenseSettings, applicationName: String) {
        // If several services share this application name, the first one found is used; if none
        // match, nothing changes and nothing is logged.
        val service = XdService.query(XdService::applicationName eq applicationName).firstOrNull()
        if (service != null) {
            service.license = licenseSettings
            XdRoots.getRootService().hostService = service

            logger.info("Set service ${service.name} as a host service")
        }
    }
}
