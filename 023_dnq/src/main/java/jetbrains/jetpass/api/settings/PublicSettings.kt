/*
 * Declares the publicly readable settings. Because it extends Settings, an instance also exposes
 * getters for the other settings groups.
 */
package jetbrains.jetpass.api.settings

/**
 * Settings that every visitor may read.
 */
interface PublicSettings : Settings {
    val locale: Locale
    val companyLogo: String?
    val isHubMottoHidden: Boolean
    val loginMessage: String?
    val endUserAgreement: EndUserAgreement
    val isEmailVerificationRequired: Boolean
    val baseUrl: String?
    val logoUrl: String?
    val isPublicRegistrationEnabled: Boolean
    /**
     * A free string rather than an enum, and nullable.
     */
    val twoFactorAuthPolicy: String?
    val isShowLocalLogin: Boolean
    val isNameChangeEnabled: Boolean
    val isPersonalSmtp: Boolean
    val isHighlightTeamServices: Boolean
}
