/*
 * Stores the application's SMTP mail settings as a database entity and uses them to send or test
 * email through the notification service. Before a flush that turns sending on, it rejects a
 * missing host, a zero port or an empty protocol with a NullPropertyException naming that
 * property's database name. reset restores the defaults: disabled, port 25, the SMTP protocol, and
 * every other value cleared.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.database.exceptions.NullPropertyException
import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.userManagement.persistence.asFMService
import jetbrains.jetpass.userManagement.persistence.asFMUser
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName
import kotlinx.dnq.util.hasChanges

class XdSMTPSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdSMTPSettings>("ApplicationSMTPSettings") {
        private const val SMTP_TYPE: String = "smtp"
        override val TYPE = SMTP_TYPE
    }

    var enabled by xdBooleanProp()
    var host by xdStringProp()
    var port by xdIntProp()
    /**
     * Declared required (unset reads as empty); `beforeFlush` checks it is set when enabling.
     */
    var protocol by xdRequiredStringProp { protocolConstraints() }
    var from by xdStringProp { personalEmail() }
    var login by xdStringProp()
    var password by xdStringProp()
    /**
     * Deleting these settings clears the link, while deleting a key store that is still linked
     * here fails with the given message.
     */
    var key: XdKeyStore? by xdLink0_1(XdKeyStore, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.FAIL_PER_TYPE { _, _ -> "SMTP settings use this key store" })

    override fun beforeFlush() {
        super.beforeFlush()
        // Checks run only when enabled was changed in this transaction and is now true; an edit to
        // host, port or protocol alone is not checked here.
        if (hasChanges(XdSMTPSettings::enabled) && enabled) {
            if (host == null) {
                throw NullPropertyException(entity as TransientEntity, XdSMTPSettings::host.getDBName(XdSMTPSettings::class.entityType))
            }
            // a zero port counts as not set
            if (port == 0) {
                throw NullPropertyException(entity as TransientEntity, XdSMTPSettings::port.getDBName(XdSMTPSettings::class.entityType))
            }
            if (protocol.isEmpty()) {
                throw NullPropertyException(entity as TransientEntity, XdSMTPSettings::protocol.getDBName(XdSMTPSettings::class.entityType))
            }
        }
    }

    fun test(email: String) {
        notificationService.testEmail(email, XdRoots.rootService.hostService.asFMService())
    }

    /**
     * The recipient is built from the user together with the given address, so the address need
     * not be the user's stored one.
     */
    fun send(to: XdUser, email: String, subject: String, htmlText: String, unsubscribeURL: String?) {
        notificationService.sendEmail(to.asFMUser(email), subject, htmlText, unsubscribeURL)
    }

    override fun reset() {
        enabled = false
        host = null
        port = 25
        protocol = SMTPSettings.Protocol.SMTP.getName()
        from = null
        login = null
        password = null
        key = null
    }
}
