/*
 * Singleton settings that every user reads: server and logo addresses, locale, login and
 * registration switches, and a private link to the end user agreement. reset sets serverUrl,
 * logoUrl, locale, showLocalLogin, nameChangeEnabled, loginMessage, hubMottoHidden and
 * emailVerificationRequired, and it leaves companyLogo, publicRegistrationEnabled,
 * twoFactorAuthPolicy, personalSmtp and highlightTeamServices as they are.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/** The settings everybody sees: the hub's address, logo, locale, login and registration options, the user agreement. */
class XdPublicSettings(entity: Entity) : XdSettings(entity, TYPE) {
    companion object : XdSingletonSettingsEntityType<XdPublicSettings>("JPPublicSettings") {
        override val TYPE = "public"
        const val DEFAULT_LOCALE = "en_US"
    }

    var serverUrl by xdStringProp(trimmed = true)
    var logoUrl by xdStringProp(trimmed = true)
    var companyLogo: XdFile? by xdLink0_1(XdFile, onDelete = CASCADE, onTargetDelete = CLEAR)
    var locale by xdStringProp()
    var hubMottoHidden by xdBooleanProp()
    var loginMessage by xdStringProp()
    var publicRegistrationEnabled by xdBooleanProp()
    var emailVerificationRequired by xdBooleanProp()
    var twoFactorAuthPolicy by xdStringProp()
    var showLocalLogin by xdBooleanProp()
    var nameChangeEnabled by xdBooleanProp()
    var personalSmtp by xdBooleanProp()
    var highlightTeamServices by xdBooleanProp()
    /**
     * Stored under the link name "endUserAgreement". Deleting the settings deletes the agreement,
     * and deleting the agreement clears the link.
     */
    private var endUserAgreementLink: XdEndUserAgreement? by xdLink0_1(XdEndUserAgreement, "endUserAgreement", onDelete = CASCADE, onTargetDelete = CLEAR)

    /** The agreement, made (disabled) on first use. */
    val endUserAgreement: XdEndUserAgreement
        get() = endUserAgreementLink ?: XdEndUserAgreement.new().also { endUserAgreementLink = it }

    override fun reset() {
        serverUrl = null
        logoUrl = null
        locale = DEFAULT_LOCALE
        showLocalLogin = true
        nameChangeEnabled = true
        loginMessage = null
        hubMottoHidden = false
        emailVerificationRequired = false
        // Disables the agreement and clears its text but keeps the entity. No agreement is made
        // when none exists yet.
        endUserAgreementLink?.let { it.enabled = false; it.text = null }
    }
}
