/*
 * Exposes a stored public-settings entity through the `PublicSettings` interface. Most getters
 * open their own `transaction` and read one field of `xd`. A few getters also convert the value:
 * the locale tag is resolved through `localeManager`, and the logo goes through `toDataURI`.
 * `systemMessage` and `installationType` do not read the entity at all. They ask the license cache
 * and the main app, both of which come from file-level bean-delegated properties shared by every
 * instance.
 */
package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.api.settings.PublicSettings
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.toDataURI
import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService
import jetbrains.jetpass.userManagement.persistence.license.HubLicenseCache
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.ring.license.InvalidLicenseException

class JetPassPublicSettings(settings: XdPublicSettings, container: JetPassDAOContainer) :
    JetPassSettings<XdPublicSettings>(settings, container), PublicSettings {

    /**
     * The stored locale is a tag string, and `localeManager` turns it into a `Locale` object on
     * every read.
     */
    override val locale: Locale
        get() = transaction {
            localeManager.fromTag(xd.locale)
        }


    /**
     * This is null when no logo is stored; otherwise the stored logo is passed to `toDataURI` and
     * returned as a string.
     */
    override val companyLogo: String?
        get() = transaction {
            xd.companyLogo?.let { toDataURI(it) }
        }

    override val baseUrl: String? get() = transaction { xd.serverUrl }
    override val logoUrl: String? get() = transaction { xd.logoUrl }
    override val isPublicRegistrationEnabled: Boolean get() = transaction { xd.publicRegistrationEnabled }
    override val twoFactorAuthPolicy: String? get() = transaction { xd.twoFactorAuthPolicy }
    override val isShowLocalLogin: Boolean get() = transaction { xd.showLocalLogin }
    override val isNameChangeEnabled: Boolean get() = transaction { xd.nameChangeEnabled }
    override val isPersonalSmtp: Boolean get() = transaction { xd.personalSmtp }
    override val isHighlightTeamServices: Boolean get() = transaction { xd.highlightTeamServices }

    override val isHubMottoHidden: Boolean
        get() = transaction {
            xd.hubMottoHidden
        }


    override val loginMessage: String?
        get() = transaction {
            xd.loginMessage
        }

    /**
     * A new `JetPassEndUserAgreement` wrapper is built around the linked entity on every read.
     */
    override val endUserAgreement: JetPassEndUserAgreement
        get() = transaction {
            JetPassEndUserAgreement(xd.endUserAgreement)
        }

    /**
     * This is null while the host license passes `checkBasicValidity`. If the check throws
     * `InvalidLicenseException`, the getter returns that exception's message, which may itself be
     * null. No transaction is opened because the entity is not read.
     */
    val systemMessage: String?
        get() = try {
            licenseCache.hostLicenseChecker.checkBasicValidity()
            null
        } catch (ex: InvalidLicenseException) {
            ex.message
        }

    val installationType: String?
        get() = jetPass.hubInstallationType

    override val isEmailVerificationRequired
        get() = transaction {
            xd.emailVerificationRequired
        }

    /**
     * This reads the host service of the `XdRootService` singleton, not a field of this settings
     * entity.
     */
    fun getHostServiceName(): String {
        return transaction {
            XdRootService.instance.hostService.name
        }
    }
}

/**
 * These are file-level properties, so every `JetPassPublicSettings` instance shares the same
 * beans.
 */
private val licenseCache by bean<HubLicenseCache>()

private val localeManager: LocaleContainer by bean("localeManager")
private val jetPass by bean<JetPassMainApp>()
