package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings

/**
 * Public settings are read by everybody; the others need the low-level permissions.
 */
open class JetPassSettingsSecurity : JetPassLowLevelAccessSecurity<XdSettings>() {
    /**
     * Public settings are readable by anyone, even without the low-level permissions; updating
     * them still needs those permissions.
     */
    override fun canRead(xd: XdSettings?, full: Boolean): Boolean =
        xd is XdPublicSettings || super.canRead(xd, full)
}
