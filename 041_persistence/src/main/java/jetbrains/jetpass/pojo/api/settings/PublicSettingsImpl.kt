/*
 * Holds public settings in memory with defaults that are mostly off or null. It answers only for
 * itself: every other settings section returns null, and `getPublicSettings` returns this same
 * object. `JetPassMainAppImpl` reads the motto flag and the locale from it when writing settings
 * to the database.
 */
package jetbrains.jetpass.pojo.api.settings

import jetbrains.jetpass.api.Alias
import jetbrains.jetpass.api.settings.BackupSettings
import jetbrains.jetpass.api.settings.EndUserAgreement
import jetbrains.jetpass.api.settings.ImportSettings
import jetbrains.jetpass.api.settings.JabberSettings
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.api.settings.SMTPSettings
import jetbrains.jetpass.api.settings.ThrottlingSettings

/** Public settings as the program sets them itself (from its configuration), before they are stored. */
class PublicSettingsImpl : PublicSettings {
    /**
     * Lateinit, so reading it before assignment throws; `writeSettings` catches that and treats it
     * as no locale.
     */
    override lateinit var locale: Locale
    override var companyLogo: String? = null
    override var isHubMottoHidden: Boolean = false
    override var loginMessage: String? = null
    /**
     * A fresh agreement, not enabled by default.
     */
    override var endUserAgreement: EndUserAgreement = EndUserAgreementImpl()
    /**
     * The settable backing field; the interface sees it only through the read-only
     * `isEmailVerificationRequired`.
     */
    var emailVerificationRequired: Boolean = false
    override val isEmailVerificationRequired: Boolean get() = emailVerificationRequired
    override var baseUrl: String? = null
    override var logoUrl: String? = null
    override var isPublicRegistrationEnabled: Boolean = false
    override var twoFactorAuthPolicy: String? = null
    override var isShowLocalLogin: Boolean = false
    override var isNameChangeEnabled: Boolean = false
    override var isPersonalSmtp: Boolean = false
    override var isHighlightTeamServices: Boolean = false

    /**
     * No id and no aliases, since this object is not a stored entity.
     */
    override fun getId(): String? = null
    override fun getAliasIds(): Iterable<String> = emptyList()
    override fun getAliases(): Iterable<Alias> = emptyList()
    override fun getLicenseSettings(): LicenseSettings? = null
    override fun getBackupSettings(): BackupSettings? = null
    override fun getPublicSettings(): PublicSettings = this
    override fun getSmtpSettings(): SMTPSettings? = null
    override fun getJabberSettings(): JabberSettings? = null
    override fun getImportSettings(): ImportSettings? = null
    override fun getThrottlingSettings(): ThrottlingSettings? = null
}
