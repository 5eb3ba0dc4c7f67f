package jetbrains.jetpass.dao.dnq.api.settings

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.hub.server.cron.backup.RegularBackupJob
import jetbrains.hub.server.cron.update.CheckForUpdateJob
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.api.settings.SmtpMessage
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.settings.UpdateStatus
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.settings.SettingsDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.security.JetPassSettingsSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.notification.NotificationException
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import kotlinx.dnq.query.asSequence
import kotlin.concurrent.thread

/**
 * The hub's settings: one entity of each kind (public, SMTP, Jabber, backup, import, internal, throttling),
 * and a licence settings entity per licence. Settings are made by the hub, never through the API.
 */
class JetPassSettingsDAO(container: JetPassDAOContainer) : JetPassMutableDAO<Settings, XdSettings>(container), SettingsDAO {

    private val licenseCache: HubLicenseCache by bean("licenseCache")

    private val logFileService: LogFileService by bean()

    private val localeManager: LocaleContainer by bean("localeManager")

    override val entityType get() = XdSettings
    override val apiType get() = Settings::class.java
    override val security = JetPassSettingsSecurity()
    override val queryExecutor = QueryExecutor(XdSettings, security)

    override fun getPublicSettings(): PublicSettings = daoTransaction(container) {
        JetPassPublicSettings(XdPublicSettings.instance, container)
    }

    /**
     * Every kind of settings needs a branch here. A kind without one fails, with its type in the
     * message.
     */
    override fun wrapEntity(xd: XdSettings): Settings = when (xd) {
        is XdPublicSettings -> JetPassPublicSettings(xd, container)
        is XdSMTPSettings -> JetPassSMTPSettings(xd, container)
        is XdJabberSettings -> JetPassJabberSettings(xd, container)
        is XdBackupSettings -> JetPassBackupSettings(xd, container)
        is XdImportSettings -> JetPassImportSettings(xd, container)
        is XdInternalSettings -> JetPassInternalSettings(xd, container, logFileService)
        is XdLicenseSettings -> JetPassLicenseSettings(xd, container, licenseCache)
        is XdThrottlingSettings -> JetPassThrottlingSettings(xd, container)
        else -> throw DataAccessException("Unknown settings: ${xd.type}")
    }

    /** By its id, else by its type ("backup", "public", ...; "license": the hub's licence). */
    override fun resolveOrNull(id: String): XdSettings? = XdSettings.resolve(id)
        ?: if (id == XdLicenseSettings.TYPE) XdRoots.hubLicense else XdSettings.all().asSequence().firstOrNull { it.type == id }

    /**
     * Settings can never be made through the API, so creation is refused before createEntity would
     * throw.
     */
    override fun canCreate(item: Settings?): Boolean = false

    override fun createEntity(item: Settings): XdSettings = throw DataAccessException("Settings are made by the hub")

    /**
     * Backup settings put the database in and out of read-only mode. Copies the fields of public settings that the
     * item gives: login message, motto, e-mail verification and the end user agreement. SMTP, Jabber, internal, throttling
     * and import settings take their flags, and the values the item gives (a number of 0 is none given).
     */
    override fun updateEntity(xd: XdSettings, item: Settings) {
        // This changes the store environment's configuration, not an entity field. It is set on
        // every backup update, whether or not the value changed.
        if (xd is XdBackupSettings && item is BackupSettings) {
            persistentEntityStore.environment.environmentConfig.envIsReadonly = item.isDatabaseReadonly
        }
        // Fields are written only when they differ, so an unchanged item leaves the entity as it
        // is. A null message or agreement keeps the stored one, but the two flags are always
        // copied.
        if (xd is XdPublicSettings && item is PublicSettings) {
            item.loginMessage?.let { if (xd.loginMessage != it) xd.loginMessage = it }
            if (xd.hubMottoHidden != item.isHubMottoHidden) xd.hubMottoHidden = item.isHubMottoHidden
            if (xd.emailVerificationRequired != item.isEmailVerificationRequired) xd.emailVerificationRequired = item.isEmailVerificationRequired
            item.endUserAgreement?.let { agreement ->
                if (xd.endUserAgreement.enabled != agreement.isEnabled) xd.endUserAgreement.enabled = agreement.isEnabled
                agreement.text?.let { if (xd.endUserAgreement.text != it) xd.endUserAgreement.text = it }
            }
        }
        if (xd is XdSMTPSettings && item is SMTPSettings) {
            // The enabled flag is always copied. For the other fields, null keeps the stored
            // value, and so do a port of 0 and an empty protocol.
            xd.enabled = item.isEnabled
            item.host?.let { xd.host = it }
            item.port.takeIf { it != 0 }?.let { xd.port = it }
            item.protocol.takeUnless { it.isNullOrEmpty() }?.let { xd.protocol = it }
            item.from?.let { xd.from = it }
            item.login?.let { xd.login = it }
            item.password?.let { xd.password = it }
            // A key store that cannot be resolved fails the whole update; it does not clear the
            // key.
            item.keyStore?.let { xd.key = it.resolveOrNull(container.jetPassKeyStoreDAO) ?: throw ItemNotFoundException(KeyStore::class.java.simpleName, it.id) }
        }
        if (xd is XdJabberSettings && item is JabberSettings) {
            xd.enabled = item.isEnabled
            xd.saslEnabled = item.isSASLEnabled
            item.host?.let { xd.host = it }
            item.port.takeIf { it != 0 }?.let { xd.port = it }
            item.serviceName?.let { xd.serviceName = it }
            item.login?.let { xd.login = it }
            item.password?.let { xd.password = it }
        }
        if (xd is XdInternalSettings && item is InternalSettings) {
            // An interval of 0 means none was given, so no interval can be set to 0 here.
            item.tokenInterval.takeIf { it != 0 }?.let { xd.tokenInterval = it }
            item.sessionInterval.takeIf { it != 0 }?.let { xd.sessionInterval = it }
            item.rememberMeInterval.takeIf { it != 0 }?.let { xd.rememberMeInterval = it }
            xd.hashAnonymization = item.isHashAnonymization
            item.captchaPublicKey?.let { xd.captchaPublicKey = it }
            item.captchaPrivateKey?.let { xd.captchaSecretKey = it }
            // Debug categories go to the log service, not to the entity.
            item.debugCategories?.let { logFileService.debugCategories = it.toList() }
        }
        if (xd is XdThrottlingSettings && item is ThrottlingSettings) {
            // A 0 keeps the stored value, so none of these numbers can be set to 0 here.
            item.requestRateThreshold.takeIf { it != 0 }?.let { xd.requestRateThreshold = it }
            item.requestRateCheckInterval.takeIf { it != 0 }?.let { xd.requestRateCheckInterval = it }
            item.blockedPermanentlyMinutes.takeIf { it != 0 }?.let { xd.blockedPermanentlyMinutes = it }
            item.blockedTemporarilyMinutes.takeIf { it != 0 }?.let { xd.blockedTemporarilyMinutes = it }
            item.overrideToken?.let { xd.overrideToken = it }
            // Duplicate keys collapse into one in the set.
            item.trustedKeys?.let { xd.trustedKeys = it.toSet() }
        }
        if (xd is XdImportSettings && item is ImportSettings) {
            item.importFolder?.let { xd.backupDir = it }
        }
    }

    /** The locales the hub can be shown in: the predefined, custom and community ones. */
    val availableLocales: List<Locale>
        get() = localeManager.getAvailableLocales(true).toList()

    /**
     * The newer version of the update server's last answer, a JSON object with its "version", "build" and "downloadUrl";
     * none while there is no answer or it has no version.
     */
    val updateStatus: UpdateStatus
        get() {
            // A missing or unparsable answer gives no update rather than an error. A new mapper is
            // made on each read.
            val answer = CheckForUpdateJob.lastAnswer?.let { runCatching { ObjectMapper().readTree(it) }.getOrNull() }
            // Only a text "version" counts: textValue is null for a missing field or a number, and
            // then there is no update.
            val newer = answer?.path("version")?.textValue()?.let { newVersion ->
                object : UpdateStatus.Update {
                    override val version = newVersion
                    // The build and the link may be null even when a version is given.
                    override val build: String? = answer.path("build").textValue()
                    override val downloadUrl: String? = answer.path("downloadUrl").textValue()
                }
            }
            return object : UpdateStatus {
                override val update: UpdateStatus.Update? = newer
            }
        }

    /**
     * Starts a backup of the database (the regular backup job's archive), unless one runs already.
     */
    fun backup(targetVersion: String?): BackupSettings.Status = daoTransaction(container) {
        val settings = XdBackupSettings.instance
        // start() decides whether a backup may begin. Only then is the archive written, on its own
        // thread, so this call returns without waiting for it.
        if (XdBackupSettings.start()) {
            thread(name = "backup") { RegularBackupJob.write() }
        }
        BackupStatus(settings)
    }

    /** Mails the message to every user not banned with an email (a verified one, if so required). */
    fun sendSMTPMessage(message: SmtpMessage, requireEmailVerification: Boolean) = daoTransaction(container) {
        // Banned users are skipped. So are users with no email, and users with an unverified one
        // when verification is required.
        XdUser.all().asSequence().filter { !it.banned }.forEach { user ->
            val email = user.profile.email?.takeIf { !requireEmailVerification || it.verified }?.email ?: return@forEach
            // A send that fails ends the whole call with a DataAccessException.
            sending { XdSMTPSettings.instance.send(user, email, message.subject, message.text, null) }
        }
    }

    /** The settings get their defaults back. */
    fun reset(id: String): Settings = daoTransaction(container) {
        // An unknown id fails before anything is reset.
        val xd = resolve(id, true)
        xd.reset()
        // Wrapped again after the reset, so the answer shows the default values.
        wrapEntity(xd)
    }

    /** Mails a test message to the address through the SMTP server of the settings. */
    fun testEmail(email: String) = daoTransaction(container) { sending { XdSMTPSettings.instance.test(email) } }

    /** Sends a test message to the Jabber address through the server of the settings. */
    fun testJabber(jabber: String) = daoTransaction(container) { sending { XdJabberSettings.instance.test(jabber) } }

    /**
     * Notification failures reach the caller as data access errors, keeping the message and the
     * cause.
     */
    private fun sending(send: () -> Unit) = try {
        send()
    } catch (e: NotificationException) {
        throw DataAccessException(e.message, e)
    }

    /** New members of the group get the licence; so do its members now. */
    fun addAutoJoinGroup(license: LicenseSettings, group: UserGroup): UserGroup = daoTransaction(container) {
        // The group is resolved before the licence, so an unknown group fails before anything
        // changes.
        val xdGroup = group.resolveGroup()
        license.resolveLicense().apply {
            autoJoinGroups.add(xdGroup)
            // The group's current transitive members get the licence now. Later members come
            // through the auto-join link.
            xdGroup.transitiveUsers.asSequence().forEach { users.add(it) }
        }
        group
    }

    /** The group no longer gives the licence; its members lose it unless they keep it. */
    fun removeAutoJoinGroup(license: LicenseSettings, group: UserGroup, keepUsers: Boolean) = daoTransaction(container) {
        val xdGroup = group.resolveGroup()
        license.resolveLicense().apply {
            autoJoinGroups.remove(xdGroup)
            // With keepUsers, members who got the licence through the group keep it. Otherwise
            // every transitive member loses it, even one who had it another way.
            if (!keepUsers) xdGroup.transitiveUsers.asSequence().forEach { users.remove(it) }
        }
    }

    private fun UserGroup.resolveGroup() =
        resolveOrNull(container.jetPassUserGroupDAO) ?: throw ItemNotFoundException(UserGroup::class.java.simpleName, id)

    /**
     * An id that resolves to settings of another kind fails as a missing licence.
     */
    private fun LicenseSettings.resolveLicense(): XdLicenseSettings =
        resolve(id, true) as? XdLicenseSettings ?: throw ItemNotFoundException(LicenseSettings::class.java.simpleName, id)
}
