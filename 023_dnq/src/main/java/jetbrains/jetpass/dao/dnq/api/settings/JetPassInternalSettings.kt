/*
 * Presents XdInternalSettings as InternalSettings, reading each value through the transaction
 * block that comes from the JetPassSettings base. Most getters copy a field of xd, while debug
 * categories come from the injected LogFileService instead of the entity.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toCalendar
import java.util.Calendar
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings

class JetPassInternalSettings(settings: XdInternalSettings, container: JetPassDAOContainer, private val logFileService: LogFileService) :
        JetPassSettings<XdInternalSettings>(settings, container), InternalSettings {

    override fun getResetInternalPasswordTime(): Calendar? {
        // Backed by the entity field resetHubPasswordTime; a null value gives null, otherwise it
        // becomes a Calendar.
        return transaction { xd.resetHubPasswordTime?.toCalendar() }
    }

    override fun getTokenInterval(): Int {
        return transaction { xd.tokenInterval }
    }

    override fun getSessionInterval(): Int {
        return transaction { xd.sessionInterval }
    }

    override fun getRememberMeInterval(): Int {
        return transaction { xd.rememberMeInterval }
    }

    override fun isHashAnonymization(): Boolean {
        return transaction { xd.hashAnonymization }
    }

    override fun getCaptchaPublicKey(): String? {
        return transaction { xd.captchaPublicKey }
    }

    override fun getCaptchaPrivateKey(): String? {
        // The private key is backed by the entity field captchaSecretKey.
        return transaction { xd.captchaSecretKey }
    }

    override fun getDebugCategories(): Iterable<String> {
        return transaction { logFileService.debugCategories }
    }

}
