package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.settings.SettingsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.security.JetPassSettingsSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache

/**
 * The hub's settings: one entity of each kind (public, SMTP, Jabber, backup, import, internal),
 * and a licence settings entity per licence. Settings are made by the hub, never through the API.
 */
class JetPassSettingsDAO(container: JetPassDAOContainer) : JetPassMutableDAO<Settings, XdSettings>(container), SettingsDAO {

    private val licenseCache: HubLicenseCache by bean("licenseCache")

    private val logFileService: LogFileService by bean()

    override val entityType get() = XdSettings
    override val apiType get() = Settings::class.java
    override val security = JetPassSettingsSecurity()
    override val queryExecutor = QueryExecutor(XdSettings, security)

    override fun getPublicSettings(): PublicSettings = daoTransaction(container) {
        JetPassPublicSettings(XdPublicSettings.instance, container)
    }

    override fun wrapEntity(xd: XdSettings): Settings = when (xd) {
        is XdPublicSettings -> JetPassPublicSettings(xd, container)
        is XdSMTPSettings -> JetPassSMTPSettings(xd, container)
        is XdJabberSettings -> JetPassJabberSettings(xd, container)
        is XdBackupSettings -> JetPassBackupSettings(xd, container)
        is XdImportSettings -> JetPassImportSettings(xd, container)
        is XdInternalSettings -> JetPassInternalSettings(xd, container, logFileService)
        is XdLicenseSettings -> JetPassLicenseSettings(xd, container, licenseCache)
        else -> throw DataAccessException("Unknown settings: ${xd.type}")
    }

    override fun resolveOrNull(id: String): XdSettings? = XdSettings.resolve(id)

    override fun canCreate(item: Settings?): Boolean = false

    override fun createEntity(item: Settings): XdSettings = throw DataAccessException("Settings are made by the hub")

    /**
     * Copies the fields of public settings that the item gives: login message, motto, e-mail
     * verification and the end user agreement.
     */
    override fun updateEntity(xd: XdSettings, item: Settings) {
        if (xd is XdPublicSettings && item is PublicSettings) {
            item.loginMessage?.let { if (xd.loginMessage != it) xd.loginMessage = it }
            if (xd.hubMottoHidden != item.isHubMottoHidden) xd.hubMottoHidden = item.isHubMottoHidden
            if (xd.emailVerificationRequired != item.isEmailVerificationRequired) xd.emailVerificationRequired = item.isEmailVerificationRequired
            item.endUserAgreement?.let { agreement ->
                if (xd.endUserAgreement.enabled != agreement.isEnabled) xd.endUserAgreement.enabled = agreement.isEnabled
                agreement.text?.let { if (xd.endUserAgreement.text != it) xd.endUserAgreement.text = it }
            }
        }
    }
}
