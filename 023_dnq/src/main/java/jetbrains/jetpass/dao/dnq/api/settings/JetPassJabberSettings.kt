/*
 * Adapts XdJabberSettings to JabberSettings, building on the JetPassSettings base. Each connection
 * value of the wrapped entity is read in its own legacyTransactional block, so nothing is cached
 * between calls.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings

class JetPassJabberSettings(settings: XdJabberSettings, container: JetPassDAOContainer) :
    JetPassSettings<XdJabberSettings>(settings, container), JabberSettings {

    override fun isEnabled(): Boolean {
        return legacyTransactional { xd.enabled }
    }

    override fun getHost(): String? {
        return legacyTransactional { xd.host }
    }

    override fun getPort(): Int {
        // Returned as stored; no default value or range check is applied here.
        return legacyTransactional { xd.port }
    }

    override fun getServiceName(): String? {
        return legacyTransactional { xd.serviceName }
    }

    override fun isSASLEnabled(): Boolean {
        return legacyTransactional { xd.saslEnabled }
    }

    override fun getLogin(): String? {
        return legacyTransactional { xd.login }
    }

    override fun getPassword(): String? {
        // Returns the password exactly as the entity holds it, with no conversion in this class.
        return legacyTransactional { xd.password }
    }
}
