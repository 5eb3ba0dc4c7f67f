/*
 * Declares Spring beans that each pair a settings domain type with its REST JSON transfer class
 * through an InheritedJSONSerializer. Every factory method builds one serializer from the two
 * Class objects. Some then add per-field rules inside an apply block: map attaches a computed
 * value to a DTO setter, and selectByDefault registers DTO setters by reference. The container
 * calls each @Bean method and keeps the returned instance as a bean named after the method, so
 * other components can get the serializers by type or by name. The factories share no state and
 * can be called in any order.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.BackupSettings.Data
import jetbrains.jetpass.api.settings.BackupSettings.Status
import jetbrains.jetpass.api.settings.BlockedKey
import jetbrains.jetpass.api.settings.BlockedKeys
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.InternalSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.LicenseSettings.LicenseInfo
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.Migration
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.Settings
import jetbrains.jetpass.api.settings.ThrottlingSettings
import jetbrains.jetpass.api.settings.UpdateStatus
import jetbrains.jetpass.api.settings.UpdateStatus.Update
import jetbrains.jetpass.rest.api.serialization.impl.InheritedJSONSerializer
import jetbrains.jetpass.rest.dto.BackupDataJSON
import jetbrains.jetpass.rest.dto.BackupSettingsJSON
import jetbrains.jetpass.rest.dto.BackupStatusJSON
import jetbrains.jetpass.rest.dto.BlockedKeyJSON
import jetbrains.jetpass.rest.dto.BlockedKeysJSON
import jetbrains.jetpass.rest.dto.EndUserAgreementJSON
import jetbrains.jetpass.rest.dto.ImportSettingsJSON
import jetbrains.jetpass.rest.dto.InternalSettingsJSON
import jetbrains.jetpass.rest.dto.JabberSettingsJSON
import jetbrains.jetpass.rest.dto.LicenseInfoJSON
import jetbrains.jetpass.rest.dto.LicenseJSON
import jetbrains.jetpass.rest.dto.LocaleJSON
import jetbrains.jetpass.rest.dto.MigrationsJSON
import jetbrains.jetpass.rest.dto.PublicSettingsJSON
import jetbrains.jetpass.rest.dto.SettingsJSON
import jetbrains.jetpass.rest.dto.SmtpSettingsJSON
import jetbrains.jetpass.rest.dto.ThrottlingSettingsJSON
import jetbrains.jetpass.rest.dto.UpdateStatusInfoJSON
import jetbrains.jetpass.rest.dto.UpdateStatusJSON

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class SettingSerializers {

    /**
     * Serializer for the top-level Settings type; the apply block adds no rules, so the output
     * depends only on what InheritedJSONSerializer does with the two classes.
     */
    @Bean
    open fun settingsSerializer(): InheritedJSONSerializer<Settings, SettingsJSON> {
        return InheritedJSONSerializer(Settings::class.java, SettingsJSON::class.java).apply {
        }
    }

    /**
     * licenseSerializer and licenseInfoSerializer pair LicenseSettings and its nested LicenseInfo
     * with separate DTO classes, and neither adds extra rules.
     */
    @Bean
    open fun licenseSerializer(): InheritedJSONSerializer<LicenseSettings, LicenseJSON> {
        return InheritedJSONSerializer(LicenseSettings::class.java, LicenseJSON::class.java).apply {
        }
    }

    @Bean
    open fun licenseInfoSerializer(): InheritedJSONSerializer<LicenseInfo, LicenseInfoJSON> {
        return InheritedJSONSerializer(LicenseInfo::class.java, LicenseInfoJSON::class.java).apply {
        }
    }

    /**
     * From here on the type arguments are written explicitly; they match the declared return type,
     * so they restate what inference would give.
     */
    @Bean
    open fun publicSettingsSerializer(): InheritedJSONSerializer<PublicSettings, PublicSettingsJSON> {
        return InheritedJSONSerializer<PublicSettings, PublicSettingsJSON>(PublicSettings::class.java, PublicSettingsJSON::class.java).apply {
        }
    }

    @Bean
    open fun internalSettingsSerializer(): InheritedJSONSerializer<InternalSettings, InternalSettingsJSON> {
        return InheritedJSONSerializer<InternalSettings, InternalSettingsJSON>(InternalSettings::class.java, InternalSettingsJSON::class.java).apply {
        }
    }

    @Bean
    open fun smtpSettingsSerializer(): InheritedJSONSerializer<SMTPSettings, SmtpSettingsJSON> {
        return InheritedJSONSerializer<SMTPSettings, SmtpSettingsJSON>(SMTPSettings::class.java, SmtpSettingsJSON::class.java).apply {
            // The DTO never receives the password itself here: passwordDefined is computed from
            // settings.password, and the second lambda argument is ignored. For "secret" the value
            // is true, while for null or "" takeIf yields null, so the field is left null rather
            // than set to false.
            map(SmtpSettingsJSON::setPasswordDefined) { settings, _ -> true.takeIf { !settings.password.isNullOrEmpty() } }
        }
    }

    @Bean
    open fun jabberSettingsSerializer(): InheritedJSONSerializer<JabberSettings, JabberSettingsJSON> {
        return InheritedJSONSerializer<JabberSettings, JabberSettingsJSON>(JabberSettings::class.java, JabberSettingsJSON::class.java).apply {
            // Same rule as the SMTP serializer: a non-empty Jabber password gives true, and a null
            // or empty one gives null.
            map(JabberSettingsJSON::setPasswordDefined) { settings, _ -> true.takeIf { !settings.password.isNullOrEmpty() } }
        }
    }

    @Bean
    open fun backupSettingsSerializer(): InheritedJSONSerializer<BackupSettings, BackupSettingsJSON> {
        return InheritedJSONSerializer<BackupSettings, BackupSettingsJSON>(BackupSettings::class.java, BackupSettingsJSON::class.java).apply {
        }
    }

    /**
     * The declared types use the imported Status, while the constructor's type argument spells
     * BackupSettings.Status; both name the same nested type.
     */
    @Bean
    open fun backupStatusSerializer(): InheritedJSONSerializer<Status, BackupStatusJSON> {
        return InheritedJSONSerializer<BackupSettings.Status, BackupStatusJSON>(Status::class.java, BackupStatusJSON::class.java).apply {
            // Only the inProgress setter is registered with selectByDefault for backup status.
            selectByDefault(BackupStatusJSON::setInProgress)
        }
    }

    @Bean
    open fun backupDataSerializer(): InheritedJSONSerializer<Data, BackupDataJSON> {
        return InheritedJSONSerializer<BackupSettings.Data, BackupDataJSON>(Data::class.java, BackupDataJSON::class.java).apply {
            // For backup data, the name and timestamp setters are registered with selectByDefault,
            // in that order.
            selectByDefault(BackupDataJSON::setName)
            selectByDefault(BackupDataJSON::setTimestamp)
        }
    }

    @Bean
    open fun importSettingsSerializer(): InheritedJSONSerializer<ImportSettings, ImportSettingsJSON> {
        return InheritedJSONSerializer<ImportSettings, ImportSettingsJSON>(ImportSettings::class.java, ImportSettingsJSON::class.java).apply {
        }
    }


    @Bean
    open fun throttlingSettingsSerializer(): InheritedJSONSerializer<ThrottlingSettings, ThrottlingSettingsJSON> {
        return InheritedJSONSerializer<ThrottlingSettings, ThrottlingSettingsJSON>(ThrottlingSettings::class.java, ThrottlingSettingsJSON::class.java).apply {
        }
    }

    /**
     * The bean is named blockedAddressSerializer even though it maps BlockedKey, so any lookup by
     * name must use the method name.
     */
    @Bean
    open fun blockedAddressSerializer(): InheritedJSONSerializer<BlockedKey, BlockedKeyJSON> {
        return InheritedJSONSerializer<BlockedKey, BlockedKeyJSON>(BlockedKey::class.java, BlockedKeyJSON::class.java).apply {
        }
    }

    /**
     * Pairs the BlockedKeys type with BlockedKeysJSON; the single-key serializer above is a
     * separate bean.
     */
    @Bean
    open fun blockedAddressesSerializer(): InheritedJSONSerializer<BlockedKeys, BlockedKeysJSON> {
        return InheritedJSONSerializer<BlockedKeys, BlockedKeysJSON>(BlockedKeys::class.java, BlockedKeysJSON::class.java).apply {
        }
    }

    @Bean
    open fun localeSerializer(): InheritedJSONSerializer<Locale, LocaleJSON> {
        return InheritedJSONSerializer<Locale, LocaleJSON>(Locale::class.java, LocaleJSON::class.java).apply {
            // Locale registers three setters with selectByDefault: name, language and region.
            selectByDefault(LocaleJSON::setName)
            selectByDefault(LocaleJSON::setLanguage)
            selectByDefault(LocaleJSON::setRegion)
        }
    }

    @Bean
    open fun endUserAgreementSerializer(): InheritedJSONSerializer<EndUserAgreement, EndUserAgreementJSON> {
        return InheritedJSONSerializer<EndUserAgreement, EndUserAgreementJSON>(EndUserAgreement::class.java, EndUserAgreementJSON::class.java).apply {
            // Six EndUserAgreement setters are registered with selectByDefault, covering enabled,
            // text, both version parts, update time and the REST requirement flag.
            selectByDefault(EndUserAgreementJSON::setEnabled)
            selectByDefault(EndUserAgreementJSON::setText)
            selectByDefault(EndUserAgreementJSON::setMajorVersion)
            selectByDefault(EndUserAgreementJSON::setMinorVersion)
            selectByDefault(EndUserAgreementJSON::setUpdateTime)
            selectByDefault(EndUserAgreementJSON::setRequiredForREST)
        }
    }

    @Bean
    open fun migrationsSerializer(): InheritedJSONSerializer<Migration, MigrationsJSON> {
        return InheritedJSONSerializer<Migration, MigrationsJSON>(Migration::class.java, MigrationsJSON::class.java).apply {
            // Migration maps onto MigrationsJSON with only the applied setter registered through
            // selectByDefault.
            selectByDefault(MigrationsJSON::setApplied)
        }
    }

    @Bean
    open fun updateStatusSerializer(): InheritedJSONSerializer<UpdateStatus, UpdateStatusJSON> {
        // Returned directly without an apply block, so no field rules are added for UpdateStatus.
        return InheritedJSONSerializer<UpdateStatus, UpdateStatusJSON>(UpdateStatus::class.java, UpdateStatusJSON::class.java)
    }

    @Bean
    open fun updateStatusInfoSerializer(): InheritedJSONSerializer<Update, UpdateStatusInfoJSON> {
        // Update is the nested UpdateStatus.Update type, serialized to its own info DTO, also with
        // no rules.
        return InheritedJSONSerializer<Update, UpdateStatusInfoJSON>(Update::class.java, UpdateStatusInfoJSON::class.java)
    }

}
