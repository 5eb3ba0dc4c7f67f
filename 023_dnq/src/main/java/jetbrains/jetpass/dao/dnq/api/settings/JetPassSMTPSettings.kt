/*
 * Exposes a stored SMTP-settings entity through the `SMTPSettings` interface. Each getter reads
 * one field of `xd` inside `legacyTransactional` rather than the `transaction` helper used by the
 * other settings wrappers. So each property read runs in its own call to `legacyTransactional`.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings

class JetPassSMTPSettings(settings: XdSMTPSettings, container: JetPassDAOContainer) :
    JetPassSettings<XdSMTPSettings>(settings, container),
    SMTPSettings {

    override val isEnabled: Boolean
        get() = legacyTransactional {
            xd.enabled
        }

    /**
     * This is null when no key is stored, or when `wrapIfCanReadOrNull` returns null. Otherwise
     * the key is wrapped through the container's key-store DAO.
     */
    override val keyStore: KeyStore?
        get() = legacyTransactional {
            xd.key?.wrapIfCanReadOrNull(container.jetPassKeyStoreDAO)
        }

    override val host: String?
        get() = legacyTransactional {
            xd.host
        }

    override val port: Int
        get() = legacyTransactional {
            xd.port
        }

    override val protocol: String
        get() = legacyTransactional {
            xd.protocol
        }

    override val from: String?
        get() = legacyTransactional {
            xd.from
        }

    override val login: String?
        get() = legacyTransactional {
            xd.login
        }

    override val password: String?
        get() = legacyTransactional {
            xd.password
        }

}
