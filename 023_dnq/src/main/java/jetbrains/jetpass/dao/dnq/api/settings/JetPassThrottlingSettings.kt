/*
 * Shows the stored throttling settings through the ThrottlingSettings API, with each getter
 * reading one property of the wrapped XdThrottlingSettings inside legacyTransactional.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings

class JetPassThrottlingSettings(settings: XdThrottlingSettings, container: JetPassDAOContainer) :
    JetPassSettings<XdThrottlingSettings>(settings, container), ThrottlingSettings {

    override fun getRequestRateThreshold() = legacyTransactional { xd.requestRateThreshold }
    override fun getRequestRateCheckInterval() = legacyTransactional { xd.requestRateCheckInterval }
    override fun getOverrideToken() = legacyTransactional { xd.overrideToken }
    override fun getBlockedPermanentlyMinutes() = legacyTransactional { xd.blockedPermanentlyMinutes }
    override fun getBlockedTemporarilyMinutes() = legacyTransactional { xd.blockedTemporarilyMinutes }
    /**
     * The keys are copied into a list inside the block, so the caller iterates that list rather
     * than the stored collection.
     */
    override fun getTrustedKeys(): Iterable<String> = legacyTransactional { xd.trustedKeys.toList() }
}
