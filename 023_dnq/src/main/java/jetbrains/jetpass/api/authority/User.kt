/*
 * Declares the full read-only view of an account as an AuthorityHolder. Fields pair own links with
 * transitive ones, such as groups and teams, in the same way AuthorityHolder pairs projectRoles.
 * Login details, tokens and two-factor state hang off the user, and most of them are lists or
 * nullable objects.
 */
package jetbrains.jetpass.api.authority

import java.util.Calendar

import jetbrains.jetpass.api.authority.auth.ApprovedScope
import jetbrains.jetpass.api.authority.auth.PermanentToken
import jetbrains.jetpass.api.authority.auth.RefreshToken
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.Contact
import jetbrains.jetpass.api.authority.totp.ApplicationPassword
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthenticationSecret
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.LicenseSettings

/**
 * A hub account, with its profile, groups, teams, login details and tokens.
 */
interface User : AuthorityHolder {
    /**
     * Never null, unlike most of the user's other single-valued fields.
     */
    val profile: Profile
    val login: String
    val contacts: Iterable<Contact>
    val groups: Iterable<UserGroup>
    val transitiveGroups: Iterable<UserGroup>
    val teams: Iterable<ProjectTeam>
    val transitiveTeams: Iterable<ProjectTeam>
    /**
     * One entry for each auth module the user logs in through.
     */
    val details: Iterable<UserDetails>
    val vCSUserNames: Iterable<VCSUserName>
    val sshPublicKeys: Iterable<SshPublicKey>
    val licenses: Iterable<LicenseSettings>
    /**
     * Each refresh token carries its own scope of services.
     */
    val refreshTokens: Iterable<RefreshToken>
    val approvedScopes: Iterable<ApprovedScope>
    val permanentTokens: Iterable<PermanentToken>
    val applicationPasswords: Iterable<ApplicationPassword>
    val isBanned: Boolean
    /**
     * Nullable text that goes with isBanned.
     */
    val banReason: String?
    val creationTime: Calendar?
    val isGuest: Boolean
    val favoriteProjects: Iterable<Project>
    /**
     * Holds the major and minor version numbers that EndUserAgreement also declares.
     */
    val endUserAgreementConsent: EndUserAgreementConsent?
    val twoFactorAuthentication: TwoFactorAuthentication?
    val isRequiredTwoFactorAuthentication: Boolean
    /**
     * Typed as the supertype of TwoFactorAuthentication, so it has no enabled flag.
     */
    val pendingTwoFactorAuthentication: TwoFactorAuthenticationSecret?
}
