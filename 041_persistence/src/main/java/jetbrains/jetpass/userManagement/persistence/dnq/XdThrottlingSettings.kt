package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdSetProp
import kotlinx.dnq.xdStringProp

/**
 * Login throttling: how many requests a client may make per check interval (seconds), for how
 * long it is blocked, the token that lifts the limit and the keys never blocked.
 */
class XdThrottlingSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdThrottlingSettings>("JPThrottlingSettings") {
        override val TYPE = "throttling"
    }

    var requestRateThreshold by xdIntProp()
    var requestRateCheckInterval by xdIntProp()
    var overrideToken by xdStringProp()
    var blockedPermanentlyMinutes by xdIntProp()
    var blockedTemporarilyMinutes by xdIntProp()
    var trustedKeys by xdSetProp<XdThrottlingSettings, String>()

    /**
     * 10 requests per 60-second interval; permanent block 24 * 60 = 1440 minutes, temporary block
     * 5 minutes; no override token and no trusted keys.
     */
    override fun reset() {
        requestRateThreshold = 10
        requestRateCheckInterval = 60
        overrideToken = null
        blockedPermanentlyMinutes = 24 * 60
        blockedTemporarilyMinutes = 5
        trustedKeys = emptySet()
    }
}
