/*
 * Holds Jabber connection settings as a singleton settings entity of type "jabber". reset writes
 * the defaults, and beforeFlush refuses to save when enabled is switched on without host, port,
 * login and password set.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.util.hasChanges

class XdJabberSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdJabberSettings>("ApplicationJabberSettings") {
        override val TYPE = "jabber"
    }

    var enabled by xdBooleanProp()

    var host by xdStringProp()

    var port by xdIntProp()

    var serviceName by xdStringProp()

    var saslEnabled by xdBooleanProp()

    var login by xdStringProp()

    var password by xdStringProp()

    override fun reset() {
        enabled = false
        host = null
        // The non-zero default port passes the port check in beforeFlush.
        port = 5222
        serviceName = null
        saslEnabled = false
        login = null
        password = null
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // Checks run only when enabled itself changed to true, so later edits to an already
        // enabled record are not rechecked here.
        if (hasChanges(XdJabberSettings::enabled) && enabled) {
            failIfValueNotSet(XdJabberSettings::host)
            // a port of 0 counts as not set
            failIfValueNotSet(XdJabberSettings::port) { it != 0 }
            failIfValueNotSet(XdJabberSettings::login)
            failIfValueNotSet(XdJabberSettings::password)
        }
    }

    fun test(jabber: String) {
        notificationService.testJabber(jabber)
    }
}
