/*
 * Handles a root service still named Hub that holds a YouTrack license. It finds the service named
 * YouTrack, attaches the license, makes it the host service and sets its applicationName. The
 * preconditions match FindCorrectHostService: exactly one license settings record, with both a
 * name and a key.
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

class FindCorrectYouTrackHostServiceByName(override var previousMigration: MigrationImpl) : PluggedMigrationImpl() {
    companion object : KLogging() {
    }

    override fun apply() {
        val rootsService = XdRoots.getRootService()
        val licenseSettings: XdLicenseSettings? = rootsService.license

        if ((XdLicenseSettings.all().size() == 1) && licenseSettings != null &&
                licenseSettings.licenseKey != null && licenseSettings.licenseName != null) {
            try {
                val license = LicenseReader().read(licenseSettings.licenseName!!, licenseSettings.licenseKey)

                // The comparison ignores case, so "hub" or "HUB" also match; any other application
                // name or product leaves the data unchanged.
                if (rootsService.applicationName.equals("Hub", true) && license.getProduct() == Product.YOUTRACK){
                    // Matches on name rather than applicationName, so it finds the service even
                    // when its applicationName differs.
                    val serviceByName = XdService.query(XdService::name eq "YouTrack").firstOrNull()
                    if (serviceByName != null){
                        serviceByName.license = licenseSettings
                        XdRoots.getRootService().hostService = serviceByName
                        // After this, a lookup by applicationName "YouTrack", as in
                        // FindCorrectHostService, would find this service.
                        serviceByName.applicationName = "YouTrack"

                        logger.info("Set service ${serviceByName.name} as a host service")
                    }
                }
            } catch (e: Exception) {
                logger.warn("Hub had a bad license", e)
            }
        }
    }
}
