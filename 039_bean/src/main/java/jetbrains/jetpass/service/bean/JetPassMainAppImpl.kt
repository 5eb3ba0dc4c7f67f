/*
 * Holds the hub's application settings as the configuration sets them. Inside `init`, running as
 * root, it writes them into the database together with the built-in permissions, the ultimate
 * role, its matching default role and the registered users' group. It then initializes the admin
 * and runs any migrations not yet applied. The settings holders have nullable fields, and
 * `writeSettings` copies only the non-null ones into the singleton entities, so unset values keep
 * what is stored. The read-only properties below read those entities back, and the Spring beans
 * are looked up on first use, so the Spring context must exist before `init` runs.
 */
package jetbrains.jetpass.service.bean

import java.io.File
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassService
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.pojo.api.settings.PublicSettingsImpl
import jetbrains.jetpass.service.api.DefaultUserGroup
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.migration.MigrationContainer
import jetbrains.jetpass.userManagement.persistence.migration.XdDatabaseMigration
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.any
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging

/**
 * The hub application: its settings as the configuration gives them, written into the database at
 * [init], with the data a new database starts with (the root service, the global project, the
 * built-in permissions, the administrator's role, the registered users' group and the admin).
 */
class JetPassMainAppImpl(
    val databaseDirectory: File,
    override val hubVersion: String,
    override val hubReleaseDate: String
) : JetPassMainApp {
    /**
     * Looked up by bean name, while the two below are looked up by type. Each delegate keeps the
     * bean once it is found.
     */
    private val daoContainer: JetPassDAOContainer by bean("daoContainer")
    private val migrations: MigrationContainer by bean()
    private val hubPrincipalManager: HubPrincipalManager by bean()

    /** Settings the configuration sets; null ones keep what the database holds. */
    class SmtpSettings {
        var isEnabled: Boolean? = null
        var host: String? = null
        var port: Int? = null
        var protocol: String? = null
        var from: String? = null
        var login: String? = null
        var password: String? = null
    }

    /**
     * Follows the same rule as `SmtpSettings`: in `writeSettings`, each non-null field overwrites
     * the stored Jabber setting and each null one leaves it alone.
     */
    class JabberSettings {
        var isEnabled: Boolean? = null
        var host: String? = null
        var port: Int? = null
        var serviceName: String? = null
        var isSaslEnabled: Boolean? = null
        var login: String? = null
        var password: String? = null
    }

    /**
     * Both fields go onto the root service's license entity, which `writeSettings` creates and
     * links first when the root service has none.
     */
    class LicenseSettings {
        var licenseName: String? = null
        var licenseKey: String? = null
    }

    /**
     * Only the admin login and the ultimate role key vary. `init` rebuilds this object after
     * `admin.init()` and carries over only `useOldLdapUserIdScheme`, so the other flags return to
     * these constants.
     */
    class Auth(override val adminLogin: String, override val ultimateRoleKey: String) : JetPassMainApp.AuthData {
        override val allowedJBALogins: Set<String> = emptySet()
        override val isExternalAuthDisabled = false
        override val isBasicAuthDisabled = false
        override val defaultGithubScope = "user:email"
        override var useOldLdapUserIdScheme = false
    }

    inner class Properties {
        /** The folder of third-party translations: "translations" beside the database, when there is one. */
        fun getThirdPartyTranslationsDirectory(): String? =
            File(databaseDirectory.absoluteFile.parentFile, "translations").takeIf { it.isDirectory }?.path
    }

    val properties = Properties()
    /**
     * `init` gives it the roles that have the ultimate role key and then calls its `init`.
     */
    var admin = Admin("Hub Admin", "admin", "")
    var smtpSettings = SmtpSettings()
    var jabberSettings = JabberSettings()
    var publicSettings = PublicSettingsImpl()
    var licenseSettings = LicenseSettings()
    var backupFolder: String? = null
    /**
     * When true, `createBuiltinData` also adds every built-in permission to an existing ultimate
     * role; otherwise only a newly created role gets them.
     */
    var isResetRolePermissions = false
    var updateCheckDisabled = false
    override var auth = Auth("admin", ULTIMATE_ROLE_KEY)
    override var hubInstallationType: String? = null
    override val defaultTop = 100
    override val isUpdateCheckDisabled get() = updateCheckDisabled
    /**
     * Read from the system property on every access. `toBoolean` gives true only for "true" in any
     * case, and false when the property is unset.
     */
    override val isHostedInstance get() = System.getProperty(JetPassMainApp.IS_JETPASS_HOSTED).toBoolean()
    /**
     * Built anew on each read from `getDefaultServiceID`, which opens a transaction to read the
     * root service's uuid.
     */
    override val aprioryVerifiedServiceIds: Set<String> get() = setOf(getDefaultServiceID())
    private var hostedLicenseName: String? = null
    private var importAuditDisabled = false

    // what the database holds now: the defaults of the configuration
    val isMailDestinationEnabled get() = legacyTransactional { XdSMTPSettings.instance.enabled }
    /**
     * Each of these getters opens its own transaction on every read, so reading several of them
     * does not give one consistent snapshot.
     */
    val mailDestinationHost get() = legacyTransactional { XdSMTPSettings.instance.host }
    val mailDestinationPort get() = legacyTransactional { XdSMTPSettings.instance.port }
    val mailDestinationProtocol get() = legacyTransactional { XdSMTPSettings.instance.protocol }
    val mailDestinationFrom get() = legacyTransactional { XdSMTPSettings.instance.from }
    val mailDestinationLogin get() = legacyTransactional { XdSMTPSettings.instance.login }
    val mailDestinationPassword get() = legacyTransactional { XdSMTPSettings.instance.password }
    val isJabberNotificationDeliveryEnabled get() = legacyTransactional { XdJabberSettings.instance.enabled }
    val jabberServer get() = legacyTransactional { XdJabberSettings.instance.host }
    val jabberPort get() = legacyTransactional { XdJabberSettings.instance.port }
    val jabberServiceName get() = legacyTransactional { XdJabberSettings.instance.serviceName }
    val isJabberSASLEnabled get() = legacyTransactional { XdJabberSettings.instance.saslEnabled }
    val jabberLogin get() = legacyTransactional { XdJabberSettings.instance.login }
    val jabberPassword get() = legacyTransactional { XdJabberSettings.instance.password }
    val isHubMottoDisabled get() = legacyTransactional { XdPublicSettings.instance.hubMottoHidden }
    /**
     * Inverted: true when the stored public settings do not require email verification.
     */
    val isBlockingOfNotVerifiedAccountsDisabled get() = legacyTransactional { !XdPublicSettings.instance.emailVerificationRequired }
    /**
     * Also inverted, read through the enabled flag of the stored end user agreement.
     */
    val isEndUserAgreementDisabled get() = legacyTransactional { !XdPublicSettings.instance.endUserAgreement.enabled }
    var isEnableImageIoFileCaching = true

    /** Runs as root: the hub's own data is set up before anybody logs in. */
    override fun init(jetPassHomeUrl: String) = hubPrincipalManager.runAsRoot {
        // These steps share one transactional block, and the role query below runs only after it.
        // On a fresh database, the ultimate role that `createBuiltinData` creates therefore
        // already exists when the admin's roles are looked up.
        legacyTransactional {
            XdRoots.rootService.homeUrl = jetPassHomeUrl
            // Read only for what its getter does; the value is not kept.
            XdRoots.globalProject
            createBuiltinData()
            writeSettings()
        }
        // Every role whose key equals the ultimate role key, each wrapped through the role DAO.
        admin.roles = legacyTransactional { XdRole.query(XdRole::key eq auth.ultimateRoleKey).toList().map { daoContainer.jetPassRoleDAO.wrapEntity(it) } }
        admin.init()
        // Built after `admin.init()` from whatever `admin.login` then holds, which need not be the
        // "admin" default set at construction.
        auth = Auth(admin.login, auth.ultimateRoleKey).also { it.useOldLdapUserIdScheme = auth.useOldLdapUserIdScheme }
        // Migrations come last, after the built-in data and the settings are in place.
        applyMigrations()
    }

    /**
     * The built-in permissions of the hub, its administrator role with all of them (also the hub's default role, to which
     * the role resets) and the registered users' group.
     */
    private fun createBuiltinData() {
        val root = XdRoots.rootService
        // Every String field of `BuiltinPermission` whose name ends in "PermissionKey" is read
        // with `get(null)`, so each must be static. For each key, the existing permission is
        // reused, or a new one is created on the root service.
        val permissions = BuiltinPermission::class.java.declaredFields.filter { it.type == String::class.java && it.name.endsWith("PermissionKey") }.map { field ->
            val key = field.get(null) as String
            XdPermission.all().firstOrNull(XdPermission::key eq key) ?: XdPermission.new(key).apply {
                // The name comes from the key's last dotted segment, with hyphens turned into
                // spaces and the first letter capitalized: a key "x.read-user" gives "Read user".
                name = key.substringAfterLast('.').replace('-', ' ').replaceFirstChar { it.uppercase() }
                service = root
            }
        }
        val ultimate = XdRole.all().firstOrNull(XdRole::key eq auth.ultimateRoleKey)
        // A missing role is created and gets every built-in permission. An existing role gets them
        // only when `isResetRolePermissions` is set. `addAll` only adds, so permissions the role
        // already has stay.
        if (ultimate == null || isResetRolePermissions) {
            (ultimate ?: XdRole.new(auth.ultimateRoleKey, ULTIMATE_ROLE_NAME)).permissions.addAll(permissions)
        }
        // The root service's default role with the same key is found, or created and attached.
        // Unlike the role above, it receives every built-in permission on each `init`.
        val defaultRole = root.defaultRoles.firstOrNull(XdDefaultRole::key eq auth.ultimateRoleKey)
            ?: XdDefaultRole.new { key = auth.ultimateRoleKey; name = ULTIMATE_ROLE_NAME }.also { root.defaultRoles.add(it) }
        defaultRole.permissions.addAll(permissions)
        // Created only when no group of that name exists, so repeated inits add no second one.
        if (XdUserGroup.query(XdUserGroup::name eq DefaultUserGroup.REGISTERED_USERS).isEmpty) {
            XdUserGroup.new(DefaultUserGroup.REGISTERED_USERS, XdAllUsersGroup.instance)
        }
    }

    /**
     * Fields that are null leave the stored value alone: an SMTP port left null keeps the stored
     * port. The motto flag is not nullable, so it is always overwritten.
     */
    private fun writeSettings() {
        XdSMTPSettings.instance.let { xd ->
            smtpSettings.isEnabled?.let { xd.enabled = it }
            smtpSettings.host?.let { xd.host = it }
            smtpSettings.port?.let { xd.port = it }
            smtpSettings.protocol?.let { xd.protocol = it }
            smtpSettings.from?.let { xd.from = it }
            smtpSettings.login?.let { xd.login = it }
            smtpSettings.password?.let { xd.password = it }
        }
        XdJabberSettings.instance.let { xd ->
            jabberSettings.isEnabled?.let { xd.enabled = it }
            jabberSettings.host?.let { xd.host = it }
            jabberSettings.port?.let { xd.port = it }
            jabberSettings.serviceName?.let { xd.serviceName = it }
            jabberSettings.isSaslEnabled?.let { xd.saslEnabled = it }
            jabberSettings.login?.let { xd.login = it }
            jabberSettings.password?.let { xd.password = it }
        }
        XdPublicSettings.instance.let { xd ->
            xd.hubMottoHidden = publicSettings.isHubMottoHidden
            // `locale` is lateinit in `PublicSettingsImpl`, so reading it before it is set throws.
            // `runCatching` turns that into null, and the stored locale stays.
            runCatching { publicSettings.locale }.getOrNull()?.let { xd.locale = it.name }
        }
        // The root service's license entity is created and linked on first need. Only a non-null
        // name or key then overwrites it.
        val license = XdRoots.rootService.license ?: XdLicenseSettings.new {}.also { XdRoots.rootService.license = it }
        licenseSettings.licenseName?.let { license.licenseName = it }
        licenseSettings.licenseKey?.let { license.licenseKey = it }
    }

    /** Runs the migrations this database has not had yet, in their order, each recorded once applied. */
    private fun applyMigrations() {
        // Runs in the order of `allMigrations`, one transaction per migration. A migration runs
        // only when no record with its name exists, and its record is created in the same block. A
        // second migration with the same name is therefore skipped, and one that throws ends the
        // loop, so later migrations do not run.
        migrations.allMigrations.forEach { migration ->
            legacyTransactional {
                if (!XdDatabaseMigration.query(XdDatabaseMigration::name eq migration.name).any()) {
                    logger.info { "Applying migration $migration" }
                    migration.apply()
                    XdDatabaseMigration.new(migration.name)
                }
            }
        }
    }

    /**
     * A new wrapper around the root service is built on every read.
     */
    override val defaultService: Service
        get() = legacyTransactional { JetPassService(XdRoots.rootService, daoContainer) }

    /**
     * The root service's uuid, which `getInstanceUUID` and `aprioryVerifiedServiceIds` also
     * return.
     */
    override fun getDefaultServiceID(): String = legacyTransactional { XdRoots.rootService.uuid }

    override fun getMasterServiceID(): String? = null

    override fun initConnectedServices() {}

    override fun getHostedLicenseName() = hostedLicenseName

    /**
     * Held in memory only: nothing in this class writes it to the database.
     */
    fun setHostedLicenseName(name: String?) {
        hostedLicenseName = name
    }

    override fun getFreeHostedLicenseName(): String? = null

    override fun getHostedInstanceDomain(): String? = null

    override fun getInstanceUUID(): String = getDefaultServiceID()

    /**
     * The "conf" folder beside the database directory, so /data/hub/db gives /data/hub/conf; null
     * when the absolute path has no parent.
     */
    override fun getConfDirectoryPath(): String? = databaseDirectory.absoluteFile.parentFile?.let { File(it, "conf").path }

    override fun isImportAuditDisabled() = importAuditDisabled

    override fun setImportAuditDisabled(disableImportAudit: Boolean) {
        importAuditDisabled = disableImportAudit
    }

    /**
     * The key and name that `createBuiltinData` gives both the ultimate role and its default role.
     */
    companion object : KLogging() {
        const val ULTIMATE_ROLE_KEY = "system-admin"
        const val ULTIMATE_ROLE_NAME = "System Admin"
    }
}
