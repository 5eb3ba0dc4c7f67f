/*
 * Supplies the update checker with the host license, read from the injected license cache inside a
 * legacy transaction.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.update.UpdateCheckerService
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.ring.license.License

class UpdateCheckerServiceImpl(jetpass: JetPassMainApp, applicationVersion: String, applicationBuild: String) :
  UpdateCheckerService(jetpass, applicationVersion, applicationBuild) {

  /**
   * Must be assigned before getLicense is first called, or lateinit access throws.
   */
  lateinit var licenseCache: HubLicenseCache

  override fun getLicense() = legacyTransactional { licenseCache.hostLicenseChecker.license }
}
