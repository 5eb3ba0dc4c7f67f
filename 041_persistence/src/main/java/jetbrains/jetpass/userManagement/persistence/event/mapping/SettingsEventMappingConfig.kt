/*
 * Spring configuration that publishes one TypeDescriptor bean per settings entity. Each bean is
 * built by buildTypeDescriptor from an entity companion, the API interface class and a block of
 * field pairings. The root Settings descriptor pairs only the references to the nested settings
 * objects, and the sibling beans describe those objects' own fields, so a consumer needs all of
 * the beans to cover the whole tree. Most nested descriptors start with mapUUIDObject for uuid and
 * history. Secret values and the license key go through mapSecret or mapHiddenFromLog instead of
 * plain map.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdBackupSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdEndUserAgreement
import jetbrains.jetpass.userManagement.persistence.dnq.XdImportSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdInternalSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdJabberSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdLicenseSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSMTPSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdThrottlingSettings
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SettingsEventMappingConfig {

    @Bean
    open fun settingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdSettings, Settings::class) {
            // There is no mapUUIDObject here, so the root descriptor carries only these seven
            // references and no uuid or history pair.
            map(XdSettings::licenseSettings, Settings::getLicenseSettings)
            map(XdSettings::backupSettings, Settings::getBackupSettings)
            map(XdSettings::publicSettings, Settings::getPublicSettings)
            map(XdSettings::smtpSettings, Settings::getSmtpSettings)
            map(XdSettings::jabberSettings, Settings::getJabberSettings)
            map(XdSettings::importSettings, Settings::getImportSettings)
            map(XdSettings::throttlingSettings, Settings::getThrottlingSettings)
        }

    @Bean
    open fun internalSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdInternalSettings, InternalSettings::class) {
            // Fields are paired by explicit references, not by name, so the entity's
            // resetHubPasswordTime matches the API's getResetInternalPasswordTime. This descriptor
            // also leaves out uuid and history.
            map(
                XdInternalSettings::resetHubPasswordTime,
                InternalSettings::getResetInternalPasswordTime
            )
        }

    @Bean
    open fun licenseSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdLicenseSettings, LicenseSettings::class) {
            mapUUIDObject()
            // Besides uuid and history, the license key is the only field, and it goes through
            // mapHiddenFromLog instead of map.
            mapHiddenFromLog(XdLicenseSettings::licenseKey, LicenseSettings::getLicenseKey)
        }

    @Bean
    open fun backupSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdBackupSettings, BackupSettings::class) {
            mapUUIDObject()
            map(XdBackupSettings::backupFolder, BackupSettings::getBackupFolder)
            map(XdBackupSettings::cronExpression, BackupSettings::getCronExpression)
            map(XdBackupSettings::countToKeep, BackupSettings::getCountToKeep)
            map(XdBackupSettings::archiveType, BackupSettings::getArchiveType)
        }

    @Bean
    open fun publicSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdPublicSettings, PublicSettings::class) {
            mapUUIDObject()
            // The entity's serverUrl is exposed under the API name baseUrl, so renaming either
            // side means updating this pair.
            map(XdPublicSettings::serverUrl, PublicSettings::baseUrl)
            map(XdPublicSettings::logoUrl, PublicSettings::logoUrl)
            // endUserAgreement is a reference to another entity, whose own fields are described by
            // endUserAgreementEventsMapping at the end of this class.
            map(XdPublicSettings::endUserAgreement, PublicSettings::endUserAgreement)
            map(XdPublicSettings::publicRegistrationEnabled, PublicSettings::isPublicRegistrationEnabled)
            map(XdPublicSettings::twoFactorAuthPolicy, PublicSettings::twoFactorAuthPolicy)
            map(XdPublicSettings::showLocalLogin, PublicSettings::isShowLocalLogin)
            map(XdPublicSettings::nameChangeEnabled, PublicSettings::isNameChangeEnabled)
            map(XdPublicSettings::personalSmtp, PublicSettings::isPersonalSmtp)
            map(XdPublicSettings::highlightTeamServices, PublicSettings::isHighlightTeamServices)
        }

    @Bean
    open fun smtpSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdSMTPSettings, SMTPSettings::class) {
            mapUUIDObject()
            map(XdSMTPSettings::host, SMTPSettings::host)
            map(XdSMTPSettings::port, SMTPSettings::port)
            map(XdSMTPSettings::login, SMTPSettings::login)
            // Of the SMTP fields only the password goes through mapSecret; host, port and login
            // are plain pairs.
            mapSecret(XdSMTPSettings::password, SMTPSettings::password)
        }

    @Bean
    open fun jabberSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdJabberSettings, JabberSettings::class) {
            mapUUIDObject()
            map(XdJabberSettings::host, JabberSettings::getHost)
            map(XdJabberSettings::port, JabberSettings::getPort)
            map(XdJabberSettings::login, JabberSettings::getLogin)
            // Jabber settings have the same shape as SMTP: three plain pairs, with the password
            // going through mapSecret.
            mapSecret(XdJabberSettings::password, JabberSettings::getPassword)
        }

    @Bean
    open fun importSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdImportSettings, ImportSettings::class) {
            mapUUIDObject()
            // The entity field backupDir pairs with the API getter getImportFolder even though the
            // names differ.
            map(XdImportSettings::backupDir, ImportSettings::getImportFolder)
        }

    @Bean
    open fun throttlingSettingsEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdThrottlingSettings, ThrottlingSettings::class) {
            mapUUIDObject()
            map(XdThrottlingSettings::requestRateThreshold, ThrottlingSettings::getRequestRateThreshold)
            map(XdThrottlingSettings::requestRateCheckInterval, ThrottlingSettings::getRequestRateCheckInterval)
            // The override token uses mapSecret, the same secret handling as the SMTP password.
            mapSecret(XdThrottlingSettings::overrideToken, ThrottlingSettings::getOverrideToken)
            map(XdThrottlingSettings::blockedPermanentlyMinutes, ThrottlingSettings::getBlockedPermanentlyMinutes)
            map(XdThrottlingSettings::blockedTemporarilyMinutes, ThrottlingSettings::getBlockedTemporarilyMinutes)
            // With this line the throttling descriptor holds eight pairs: uuid, history and six
            // settings fields, of which only overrideToken goes through mapSecret.
            map(XdThrottlingSettings::trustedKeys, ThrottlingSettings::getTrustedKeys)
        }

    @Bean
    open fun endUserAgreementEventsMapping(): TypeDescriptor =
        buildTypeDescriptor(XdEndUserAgreement, EndUserAgreement::class) {
            // Like the root and internal descriptors, this one skips mapUUIDObject, so only
            // enabled, text and url are paired.
            map(XdEndUserAgreement::enabled, EndUserAgreement::isEnabled)
            map(XdEndUserAgreement::text, EndUserAgreement::getText)
            map(XdEndUserAgreement::url, EndUserAgreement::getUrl)
        }
}
