package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp

/** Settings no page shows: token and session lifetimes (seconds), the captcha keys, anonymised hashing. */
class XdInternalSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdInternalSettings>("JPInternalSettings") {
        override val TYPE = "internal"
    }

    var tokenInterval by xdIntProp()
    var sessionInterval by xdIntProp()
    var rememberMeInterval by xdIntProp()
    var hashAnonymization by xdBooleanProp()
    var captchaPublicKey by xdStringProp()
    var captchaSecretKey by xdStringProp()

    /** When the password of the hub's built-in administrator was last reset. */
    var resetHubPasswordTime by xdDateTimeProp()

    override fun reset() {
        // 60 * 60 = 3600 seconds, one hour, for tokens and sessions; 7 * 24 * 60 * 60 = 604800
        // seconds, one week, for remember me. Captcha keys are left as they are.
        tokenInterval = 60 * 60
        sessionInterval = 60 * 60
        rememberMeInterval = 7 * 24 * 60 * 60
        hashAnonymization = true
    }
}
