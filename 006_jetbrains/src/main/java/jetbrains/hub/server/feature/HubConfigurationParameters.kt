package jetbrains.hub.server.feature

import java.util.Locale
import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.intParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.longParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.stringParameter

import webr.framework.controller.WebLocalScope
import webr.framework.url.HostToBaseUrlConfiguration

/**
 * Each parameter pairs a description with a lambda that supplies the default value from the
 * running application; the defaults read beans, so they need the container reached through the
 * servlet context or the initial context.
 */
class HubConfigurationParameters @JvmOverloads constructor(ic:InitialContext? = createDefaultContext(), servletContext: ServletContext? = WebLocalScope.getNullableContainer()?.context) : ConfigurationParameters(ic, servletContext) {
    private val jetPass: JetPassMainAppImpl by bean()
    private val hostToBaseUrlConfiguration: HostToBaseUrlConfiguration by bean()
    private val localeManager: LocaleContainer by bean()
    private val daoContainer: JetPassDAOContainer by bean()
    private val hubPrincipalManager: HubPrincipalManager by bean()

    val pathToTheFolderWithDatabaseFiles: String? by stringParameter("Path to the folder with database files") { jetPass.databaseDirectory.absolutePath}
    /**
     * When the database folder is null, the default becomes "???/hb/backup"; the placeholder keeps
     * the backup default non-null while marking the base path as unknown.
     */
    val pathToTheFolderWithDatabaseBackupFiles: String? by stringParameter("Path to the folder with database backup files") {(pathToTheFolderWithDatabaseFiles?:"???") + "/hb/backup"}
    val hubBaseURL: String? by stringParameter("Hub base URL") { hostToBaseUrlConfiguration.configuredHostToBaseUrl}
    val isSmtpEnabled: Boolean? by booleanParameter("Enable/disable sending email notifications from Hub") { jetPass.isMailDestinationEnabled }
    val smtpHost: String? by stringParameter("SMTP host") { jetPass.mailDestinationHost }
    val smtpPort: Int? by intParameter("SMTP port") { jetPass.mailDestinationPort }
    /**
     * The protocol is upper-cased with Locale.ENGLISH so that under a Turkish default locale
     * "smtp+tls" still becomes "SMTP+TLS" and not a dotted capital I.
     */
    val smtpProtocol: String? by stringParameter("Mail sending protocol: SMTP / SMTP+SSL / SMTP+TLS") { jetPass.mailDestinationProtocol?.toUpperCase(Locale.ENGLISH) }
    val smtpFrom: String? by stringParameter("Email address set to the \"From\" field of Hub notifications") { jetPass.mailDestinationFrom }
    val smtpLogin: String? by stringParameter("SMTP login") { jetPass.mailDestinationLogin }
    val smtpPassword: String? by stringParameter("SMTP password") { jetPass.mailDestinationPassword }
    val isJabberEnabled: Boolean? by booleanParameter("Enable/disable notifications via jabber") { jetPass.isJabberNotificationDeliveryEnabled }
    val jabberServer: String? by stringParameter("Jabber server") { jetPass.jabberServer }
    val jabberPort: Int? by intParameter("Jabber port") { jetPass.jabberPort }
    val jabberServiceName: String? by stringParameter("Jabber service name") { jetPass.jabberServiceName }
    val isJabberSASLEnabled: Boolean? by booleanParameter("Enable/disable jabber SASL Authentication") { jetPass.isJabberSASLEnabled }
    val jabberLogin: String? by stringParameter("Jabber login") { jetPass.jabberLogin }
    val jabberPassword: String? by stringParameter("Jabber password") { jetPass.jabberPassword }
    val isHubMottoDisabled: Boolean? by booleanParameter("Disable Hub Motto") { jetPass.isHubMottoDisabled }
    /**
     * Defaults to false, so the admin account and its permissions are reset only when this is set
     * explicitly.
     */
    val isAdminPasswordResetRequested: Boolean? by booleanParameter("Reset the default \"admin\" account and its permissions, enable built-in authorization if it was disabled ") { false }
    /**
     * A new UUID is generated every time this default is evaluated, so two reads without a stored
     * value can give different results.
     */
    val adminUUID: String? by stringParameter("Default admin UUID") { Generator.newUUID() }
    val adminName: String? by stringParameter("Default admin name") { "Hub Admin" }
    val adminLogin: String? by stringParameter("Default admin login") { "admin" }
    val adminEmail: String? by stringParameter("Default admin email") { "admin@company.example" }
    val adminPassword: String? by stringParameter("Default admin password") { "PleaseChangeMyPassword1" }
    /**
     * Defaults to false, so role permissions are reset only when this is set explicitly.
     */
    val isPermissionResetRequested: Boolean? by booleanParameter("Reset permissions for the default roles") { false }
    /**
     * Yields null when no default locale is configured; otherwise a BCP 47 tag such as "en-US".
     */
    val local: String? by stringParameter("Default Hub system language IETF BCP 47 (en-US, de-DE, es-ES, fr-FR, ru-RU, ...)") { localeManager.defaultLocale?.tag() }
    /**
     * Both license values are null when no license is stored.
     */
    val licenseName: String? by stringParameter("License Name") { daoContainer.license?.name }
    val licenseKey: String? by stringParameter("License Key") { daoContainer.license?.key }
    val thirdPartyTranslationsDirectory: String? by stringParameter("Third-party translations directory (e.g. <code style=\"inline\">/user/current/translations</code>)") { jetPass.properties.getThirdPartyTranslationsDirectory() }
    val loginThrottlingMaxOfTrackingKeys: Int? by intParameter("Login throttling max of tracking keys") { LoginThrottlingConfiguration.maxOfTrackingKeys }
    val loginThrottlingMaxOfFailuresPerKey: Int? by intParameter("Login throttling max of failures per key") { LoginThrottlingConfiguration.maxOfFailuresPerKey }
    val loginThrottlingCooldownValuePerPeriod: Int? by intParameter("Login throttling cooldown value per period") { LoginThrottlingConfiguration.cooldownValuePerPeriod }
    val loginThrottlingCooldownPeriodInSeconds: Int? by intParameter("Login throttling cooldown period in seconds") { LoginThrottlingConfiguration.cooldownPeriodInSeconds }
    val isLoginThrottlingEnabled: Boolean? by booleanParameter("Login throttling enabled") { LoginThrottlingConfiguration.isEnabled }
    /**
     * Entries are sorted before joining so the text does not depend on the list order; e.g.
     * entries "b" and "a" give "a\nb", and an empty white list gives "".
     */
    val loginThrottlingWhiteList: String? by stringParameter("Login throttling white list") {
        LoginThrottlingConfiguration.whiteList.map {
            it.toStringNotation()
        }.sorted().joinToString("\n")
    }
    val enableImageIoFileCaching: Boolean? by booleanParameter("Enable memory caching for avatar rendering") { jetPass.isEnableImageIoFileCaching }
    val useOldLDAPUserIdScheme: Boolean? by booleanParameter("Use old LDAP UserId scheme to identify user details") { hubPrincipalManager.useOldLDAPUserIdScheme }

    val blockingOfNotVerifiedAccountsDisabled: Boolean? by booleanParameter("Disable blocking of users with not verified emails") { jetPass.isBlockingOfNotVerifiedAccountsDisabled }

    val endUserAegreementDisabled: Boolean? by booleanParameter("Disable end user agreement") { jetPass.isEndUserAgreementDisabled }


    /*Widget archive limitations*/
    val widgetArchiveMaxSizeBytes: Long? by longParameter("Max size of a widget zip archive in bytes") {Archive.WIDGET_ARCHIVE_MAX_SIZE_BYTES}
    val widgetArchiveMaxEntries: Int? by intParameter("Max number of a widget archive entries") {Archive.WIDGET_ARCHIVE_MAX_ENTRIES}
    val widgetArchiveEntryMaxSizeBytes: Long? by longParameter("Max size of an entry in a widget zip archive in bytes") {Archive.WIDGET_ARCHIVE_ENTRY_MAX_SIZE_BYTES}
}
