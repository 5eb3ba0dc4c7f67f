/*
 * Access rules for hub features: anyone may read, nobody may delete, updates need the low-level
 * permission, and queries pass through unfiltered.
 */
package jetbrains.jetpass.dao.dnq.api.feature

import jetbrains.jetpass.dao.dnq.api.security.Security
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import kotlinx.dnq.query.XdQuery

class JetPassFeatureSecurity : Security<XdHubFeature> {
  val hubPrincipalManager: HubPrincipalManager by SpringUtils.bean()

  @Suppress("MemberVisibilityCanBePrivate")
  override fun canRead(xd: XdHubFeature?, full: Boolean): Boolean = true

  override fun canDelete(xd: XdHubFeature?): Boolean = false

  private val UPDATE_PERMISSION_KEY = "jetbrains.jetpass.low-level"

  @Suppress("MemberVisibilityCanBePrivate")
  override fun canUpdate(xd: XdHubFeature?): Boolean {
    // The feature argument is ignored, so one permission check decides updates for every feature,
    // including null.
    return hasPermission(UPDATE_PERMISSION_KEY)
  }

  /**
   * No per-record restriction, in line with canRead always returning true.
   */
  override fun filter(unsecured: XdQuery<XdHubFeature>): XdQuery<XdHubFeature> = unsecured

}
