/*
 * Declares the named settings of the Hub server, each a property delegated to a typed parameter
 * helper that takes a description, an optional configurer and a trailing block that computes the
 * value from live application state. The constructor passes a naming context and a servlet context
 * to ConfigurationParameters. Five service beans, held as delegated properties, supply most of the
 * values: the main app, base-URL configuration, locale container, DAO container and principal
 * manager. The login throttling blocks read a shared LoginThrottlingConfiguration object instead,
 * and the widget archive blocks read WidgetArchive constants. One parameter is built from another:
 * the backup folder path is derived from the database folder path.
 */
package jetbrains.hub.server.feature

import java.util.Locale
import javax.naming.InitialContext
import javax.servlet.ServletContext

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.widget.WidgetArchive
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.bean.JetPassMainAppImpl
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.spring.bean
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.booleanParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.intParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.longParameter
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.stringParameter

import webr.framework.controller.WebLocalScope
import webr.framework.url.HostToBaseUrlConfiguration

class HubConfigurationParameters @JvmOverloads constructor(ic:InitialContext? = createDefaultContext(), servletContext: ServletContext? = WebLocalScope.getNullableContainer()?.context) : ConfigurationParameters(ic, servletContext) {
    /**
     * The parameter blocks below read these beans, so each must be resolvable by the time a block
     * that uses it runs.
     */
    internal val jetPass: JetPassMainAppImpl by bean()
    internal val hostToBaseUrlConfiguration: HostToBaseUrlConfiguration by bean()
    internal val localeManager: LocaleContainer by bean()
    internal val daoContainer: JetPassDAOContainer by bean()
    internal val hubPrincipalManager: HubPrincipalManager by bean()

    /**
     * Reports the database directory as an absolute path, whatever form it was given in.
     */
    val pathToTheFolderWithDatabaseFiles: String? by stringParameter("Path to the folder with database files", HubConfigurationParametersPathToTheFolderWithDatabaseFiles) { jetPass.databaseDirectory.absolutePath}
    /**
     * Reading pathToTheFolderWithDatabaseFiles here runs that property's delegate first. For
     * example, "/data/db" becomes "/data/db/hb/backup". If that path is null, the result is
     * "???/hb/backup".
     */
    val pathToTheFolderWithDatabaseBackupFiles: String? by stringParameter("Path to the folder with database backup files", PathToTheFolderWithDatabaseBackupFilesConfig(this)) {(pathToTheFolderWithDatabaseFiles?:"???") + "/hb/backup"}
    /**
     * The configurer lambda applies HubBaseUrlParameter and then
     * HubConfigurationParametersHubBaseUrl to the same receiver, in that order. Both are built
     * with the outer instance, which is why the labelled this is needed.
     */
    val hubBaseURL: String? by stringParameter("Hub base URL", { HubBaseUrlParameter(this@HubConfigurationParameters)(this); HubConfigurationParametersHubBaseUrl(this@HubConfigurationParameters)(this) }) { hostToBaseUrlConfiguration.configuredHostToBaseUrl}
    val isSmtpEnabled: Boolean? by booleanParameter("Enable/disable sending email notifications from Hub", SmtpEnabledParameter(this)) { jetPass.isMailDestinationEnabled }
    val smtpHost: String? by stringParameter("SMTP host", HubConfigurationParametersSmtpHost(this)) { jetPass.mailDestinationHost }
    val smtpPort: Int? by intParameter("SMTP port", HubConfigurationParametersSmtpPort(this)) { jetPass.mailDestinationPort }
    /**
     * Uses a fixed English locale so that case mapping does not depend on the JVM default locale.
     * For example, "smtps" becomes "SMTPS". A null protocol stays null through the safe call.
     */
    val smtpProtocol: String? by stringParameter("Mail sending protocol: SMTP / SMTP+SSL / SMTP+TLS", HubConfigurationParametersSmtpProtocol(this)) { jetPass.mailDestinationProtocol?.toUpperCase(Locale.ENGLISH) }
    val smtpFrom: String? by stringParameter("Email address set to the \"From\" field of Hub notifications", HubConfigurationParametersSmtpFrom(this)) { jetPass.mailDestinationFrom }
    val smtpLogin: String? by stringParameter("SMTP login", HubConfigurationParametersSmtpLogin(this)) { jetPass.mailDestinationLogin }
    val smtpPassword: String? by stringParameter("SMTP password", HubConfigurationParametersSmtpPassword(this)) { jetPass.mailDestinationPassword }
    val isJabberEnabled: Boolean? by booleanParameter("Enable/disable notifications via jabber", JabberEnabledParameter(this)) { jetPass.isJabberNotificationDeliveryEnabled }
    val jabberServer: String? by stringParameter("Jabber server", JabberServerConfig(this)) { jetPass.jabberServer }
    val jabberPort: Int? by intParameter("Jabber port", JabberPortConfig(this)) { jetPass.jabberPort }
    val jabberServiceName: String? by stringParameter("Jabber service name", JabberServiceNameConfig(this)) { jetPass.jabberServiceName }
    val isJabberSASLEnabled: Boolean? by booleanParameter("Enable/disable jabber SASL Authentication", JabberSaslEnabledParameter(this)) { jetPass.isJabberSASLEnabled }
    val jabberLogin: String? by stringParameter("Jabber login", JabberLoginParameter(this)) { jetPass.jabberLogin }
    val jabberPassword: String? by stringParameter("Jabber password", JabberPasswordParameter(this)) { jetPass.jabberPassword }
    val isHubMottoDisabled: Boolean? by booleanParameter("Disable Hub Motto", HubMottoDisabledParameter(this)) { jetPass.isHubMottoDisabled }
    /**
     * The block yields false, so a reset happens only when it is explicitly requested.
     */
    val isAdminPasswordResetRequested: Boolean? by booleanParameter("Reset the default \"admin\" account and its permissions, enable built-in authorization if it was disabled ", AdminPasswordResetRequestedParameter(this)) { false }
    /**
     * Calls Generator.newUUID() each time this block is evaluated.
     */
    val adminUUID: String? by stringParameter("Default admin UUID", HubConfigurationParametersAdminUuid(this)) { Generator.newUUID() }
    val adminName: String? by stringParameter("Default admin name", HubConfigurationParametersAdminName(this)) { "Hub Admin" }
    val adminLogin: String? by stringParameter("Default admin login", HubConfigurationParametersAdminLogin(this)) { "admin" }
    val adminEmail: String? by stringParameter("Default admin email", HubConfigurationParametersAdminEmail(this)) { "admin@company.example" }
    val adminPassword: String? by stringParameter("Default admin password", HubConfigurationParametersAdminPassword(this)) { "PleaseChangeMyPassword1" }
    /**
     * Like the admin reset flag, this block yields false.
     */
    val isPermissionResetRequested: Boolean? by booleanParameter("Reset permissions for the default roles", PermissionResetRequestedParameter(this)) { false }
    val locale: String? by stringParameter("Default Hub system language IETF BCP 47 (en-US, de-DE, es-ES, fr-FR, ru-RU, ...)", LocalConfig(this)) { localeManager.default.name }
    /**
     * When the DAO container holds no license, the safe call yields null; the license key below
     * follows the same rule.
     */
    val licenseName: String? by stringParameter("License Name", LicenseNameConfig(this)) { daoContainer.license?.name }
    val licenseKey: String? by stringParameter("License Key", LicenseKeyConfig(this)) { daoContainer.license?.key }
    val thirdPartyTranslationsDirectory: String? by stringParameter("Third-party translations directory (e.g. <code style=\"inline\">/user/current/translations</code>)", HubConfigurationParametersThirdPartyTranslationsDirectory(this)) { jetPass.properties.getThirdPartyTranslationsDirectory() }
    /**
     * The login throttling configurers are passed as objects, not built with this instance, and
     * their blocks read the shared LoginThrottlingConfiguration.
     */
    val loginThrottlingMaxOfTrackingKeys: Int? by intParameter("Login throttling max of tracking keys", LoginThrottlingMaxOfTrackingKeysConfig) { LoginThrottlingConfiguration.maxOfTrackingKeys }
    val loginThrottlingMaxOfFailuresPerKey: Int? by intParameter("Login throttling max of failures per key", LoginThrottlingMaxOfFailuresPerKeyConfig) { LoginThrottlingConfiguration.maxOfFailuresPerKey }
    val loginThrottlingCooldownValuePerPeriod: Int? by intParameter("Login throttling cooldown value per period", LoginThrottlingCooldownValuePerPeriodConfig) { LoginThrottlingConfiguration.cooldownValuePerPeriod }
    val loginThrottlingCooldownPeriodInSeconds: Int? by intParameter("Login throttling cooldown period in seconds", LoginThrottlingCooldownPeriodInSecondsConfig) { LoginThrottlingConfiguration.cooldownPeriodInSeconds }
    val isLoginThrottlingEnabled: Boolean? by booleanParameter("Login throttling enabled", LoginThrottlingEnabledParameter) { LoginThrottlingConfiguration.isEnabled }
    /**
     * Sorting makes the text independent of the list's iteration order. An empty list gives an
     * empty string.
     */
    val loginThrottlingWhiteList: String? by stringParameter("Login throttling white list", LoginThrottlingWhiteListConfig) {
        LoginThrottlingConfiguration.whiteList.map {
            it.toStringNotation()
        }.sorted().joinToString("\n")
    }
    /**
     * This block, like the LDAP, verification and agreement blocks below it, reads a single flag
     * from a bean.
     */
    val enableImageIoFileCaching: Boolean? by booleanParameter("Enable memory caching for avatar rendering", HubConfigurationParametersImageIoFileCaching) { jetPass.isEnableImageIoFileCaching }
    val useOldLDAPUserIdScheme: Boolean? by booleanParameter("Use old LDAP UserId scheme to identify user details", HubConfigurationParametersUseOldLDAPUserIdScheme(this)) { hubPrincipalManager.useOldLDAPUserIdScheme }

    val blockingOfNotVerifiedAccountsDisabled: Boolean? by booleanParameter("Disable blocking of users with not verified emails", HubConfigurationParametersBlockingOfNotVerifiedAccountsDisabled(this)) { jetPass.isBlockingOfNotVerifiedAccountsDisabled }

    val endUserAgreementDisabled: Boolean? by booleanParameter("Disable end user agreement", HubConfigurationParametersEndUserAgreementDisabled(this)) { jetPass.isEndUserAgreementDisabled }


    /*Widget archive limitations*/
    val widgetArchiveMaxSizeBytes: Long? by longParameter("Max size of a widget zip archive in bytes") {WidgetArchive.MAX_ARCHIVE_FILE_SIZE}
    /**
     * This parameter and the archive-size parameter above it take only a description and a block,
     * with no configurer. Their values come straight from WidgetArchive constants.
     */
    val widgetArchiveMaxEntries: Int? by intParameter("Max number of a widget archive entries") {WidgetArchive.MAX_ARCHIVE_FILE_NUMBER}
    /**
     * The configurer lambda applies the HubConfigurationParametersWidgetArchiveEntryMaxSizeBytes
     * object to its receiver. The block supplies the uncompressed per-entry limit from
     * WidgetArchive.
     */
    val widgetArchiveEntryMaxSizeBytes: Long? by longParameter("Max size of an entry in a widget zip archive in bytes", { apply(HubConfigurationParametersWidgetArchiveEntryMaxSizeBytes) }) {WidgetArchive.MAX_UNCOMPRESSED_FILE_SIZE}
}
