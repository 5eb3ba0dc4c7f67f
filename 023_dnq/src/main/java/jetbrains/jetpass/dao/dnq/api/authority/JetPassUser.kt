/*
 * Adapts a stored user entity (XdBaseUser) to the User API. Each getter reads the entity through
 * the inherited transaction helper and wraps related entities in DAO-backed sequences or JetPass
 * wrapper objects. A user without a profile entity gets a synthetic profile with a default avatar.
 * Group views change with the requested API version. Most collection getters copy their items into
 * a list before the transaction block returns.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import java.util.Calendar

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.authority.Profile
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.authority.details.UserDetails
import jetbrains.jetpass.api.authority.profile.Avatar
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.settings.LicenseSettings
import jetbrains.jetpass.dao.dnq.api.isApiRequested
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toCalendar
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassApprovedScope
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassPermanentToken
import jetbrains.jetpass.dao.dnq.api.authority.auth.JetPassRefreshToken
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassBaseContact
import jetbrains.jetpass.dao.dnq.api.authority.profile.JetPassDefaultAvatar
import jetbrains.jetpass.dao.dnq.api.authority.totp.JetPassApplicationPassword
import jetbrains.jetpass.dao.dnq.api.authority.totp.JetPassTwoFactorAuthentication
import jetbrains.jetpass.dao.dnq.api.authority.totp.JetPassTwoFactorAuthenticationSecret
import jetbrains.jetpass.dao.dnq.api.security.access.getProjectRoleSources
import jetbrains.jetpass.dao.dnq.api.sequence.UnionSequence
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.sequence.impl.EmptySequence
import jetbrains.jetpass.sequence.impl.ListSequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGuestUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdPublicSettings
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.feature.XdHubFeature
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdTwoFactorAuthenticationSecret

import kotlinx.dnq.query.and
import kotlinx.dnq.query.any
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.query.isEmpty
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.spring.bean

/**
 * Obtained through the bean delegate under the name localeManager; only the fallback profile's
 * locale uses it.
 */
private val localeManager: LocaleContainer by bean("localeManager")

open class JetPassUser(xdUser: XdBaseUser, container: JetPassDAOContainer) : JetPassAuthorityHolder<XdBaseUser>(xdUser, container), User {

    // Computed once, on first access, and cached for the life of this wrapper, so later permission
    // changes are not reflected in an existing instance.
    override val isFull: Boolean by lazy {
        container.jetPassUserDAO.security.canRead(xdUser, true)
    }

    @Deprecated("Use getProfile().getAvatar() instead", ReplaceWith("getProfile().getAvatar()"))
    val avatar: Avatar? get() = profile.avatar

    override val profile: Profile
        get() = transaction {
            // When the entity has no profile, an anonymous Profile is returned instead of null:
            // its avatar is derived from the user entity and it has no email, unverified email or
            // jabber.
            xd.profile?.let { JetPassProfile(it, container) }
                ?: object : Profile {
                    override val avatar: Avatar get() = JetPassDefaultAvatar(xd)
                    override val email: Nothing? get() = null
                    override val unverifiedEmail: Nothing? get() = null
                    override val jabber: Nothing? get() = null
                    // The locale comes from the global public settings, not from the user, and it
                    // is reread in a fresh transaction on every access.
                    override val locale get() = transaction { localeManager.fromTagNullable(XdPublicSettings.getInstance().locale) }
                }
        }

    override val login get() = transaction { xd.login }

    @Deprecated("Use getProfile().getEmail() or getProfile().getJabber() instead")
    override val contacts get() = transaction(true) {
        // The contacts are converted and collected into a list while the transaction is open, so
        // the returned ListSequence does not depend on the live query.
        ListSequence(xd.contacts.asSequence().map { JetPassBaseContact.toContact(it) }.toList())
    }

    // Unlike the neighbouring getters, this one is not wrapped in transaction here; it delegates
    // to the getProjectRoleSources extension with the container.
    override val projectRoleSources get() = xd.getProjectRoleSources(container)

    override val groups: Sequence<UserGroup> get() = transaction {
        xd.groups.toSequence(container.jetPassUserGroupDAO).let {
            // Clients that did not request the NEW_TEAMS API also see the user's transitive teams
            // as groups, appended through UnionSequence. For example, a user in groups A and B and
            // team T is shown A, B and T to an older client, but only A and B to a NEW_TEAMS
            // client. The isEmpty check skips building the union when there are no teams.
            if (!isApiRequested(APIVersion.NEW_TEAMS) && !xd.transitiveTeams.isEmpty()) {
                UnionSequence(it, xd.transitiveTeams.toGroupSequence(container.jetPassUserGroupDelegatingDAO))
            } else {
                it
            }
        }
    }
    // Follows the same rule as groups, but starts from the transitive groups.
    override val transitiveGroups: Sequence<UserGroup> get() = transaction {
        xd.transitiveGroups.toSequence(container.jetPassUserGroupDAO).let {
            if (!isApiRequested(APIVersion.NEW_TEAMS) && !xd.transitiveTeams.isEmpty()) {
                UnionSequence(it, xd.transitiveTeams.toGroupSequence(container.jetPassUserGroupDelegatingDAO))
            } else {
                it
            }
        }
    }
    // Teams are always exposed through the project team DAO, whatever API version was requested.
    override val teams get() = transaction { xd.teams.toSequence(container.jetPassProjectTeamDAO) }
    override val transitiveTeams get() = transaction { xd.transitiveTeams.toSequence(container.jetPassProjectTeamDAO) }
    override val details: Sequence<UserDetails> get() = transaction(true) {
        // Only XdUser entities carry details; any other XdBaseUser subtype yields an empty
        // sequence. The details are filtered for compatibility with the requested API version
        // before they are wrapped.
        if (xd is XdUser) {
            container.jetPassUserDetailsDAO.let { dao ->
                dao.filterAPIVersionCompatibleUserDetails(xd.details).toSequence(dao)
            }
        } else EmptySequence
    }

    override val vCSUserNames get() = transaction(true) {
        ListSequence(xd.vcsUserNames.asSequence().map { JetPassVCSUserName(it.name) }.toList())
    }
    override val sshPublicKeys get() = transaction(true) {
        ListSequence(xd.sshPublicKeys.asSequence().map { JetPassSshPublicKey(it) }.toList())
    }
    override val licenses get() = transaction(true) {
        // Each settings object from the settings DAO is cast to LicenseSettings.
        ListSequence(xd.licenses.toSequence(container.jetPassSettingsDAO).map { it as LicenseSettings })
    }
    override val refreshTokens get() = transaction(true) {
        ListSequence(xd.refreshTokens.asSequence().map { JetPassRefreshToken(it, container) }.toList())
    }
    override val approvedScopes get() = transaction(true) {
        ListSequence(xd.approvedScopes.asSequence().map { JetPassApprovedScope(it, container) }.toList())
    }
    override val permanentTokens get() = transaction(true) {
        ListSequence(xd.permanentTokens.asSequence().map { JetPassPermanentToken(it, container) }.toList())
    }
    override val applicationPasswords get() = transaction(true) {
        ListSequence(xd.applicationPasswords.asSequence().map { JetPassApplicationPassword(it, container, null) }.toList())
    }

    override val isBanned get() = transaction { xd.banned }
    override val banReason get() = transaction(true, null) { xd.banReason }

    override val creationTime get() = transaction(true, null) { xd.created?.toCalendar() }
    val lastAccessTime get() = transaction(true, null) { xd.lastAccessTime?.toCalendar() }

    // Guest status is decided by the entity's runtime type, not by a stored flag.
    override val isGuest get() = transaction { xd is XdGuestUser }

    override val favoriteProjects: Sequence<Project>
        get() = transaction(true) {
            if (xd is XdUser) {
                xd.favoriteProjects.toSequence(container.jetPassProjectDAO)
            } else {
                EmptySequence
            }
        }

    // Uses daoTransaction with the container rather than the inherited helper. The consent is
    // returned only for XdUser entities when the caller has full read access (isFull) or is the
    // user themself; otherwise the result is null. It is also null when no consent is recorded.
    override val endUserAgreementConsent: JetPassEndUserAgreementConsent?
        get() = daoTransaction(container, false) {
            (xd as? XdUser)?.takeIf { isFull || container.jetPassUserDAO.security.isSelf(it) }?.let {
                it.endUserAgreementConsent?.let {
                    JetPassEndUserAgreementConsent(it)
                }
            }
        }

    // Null for entities that are not XdUser, and null when no erase time is set.
    val eraseTimestamp: Calendar?
        get() = transaction(true, null) {
            (xd as? XdUser)?.eraseTimestamp?.toCalendar()
        }

    // Wrapped only for XdUser entities that have a configured two-factor setup; in every other
    // case the result is null.
    override val twoFactorAuthentication: JetPassTwoFactorAuthentication?
        get() = transaction(true, null) {
            (xd as? XdUser)?.twoFactorAuthentication?.let {
                JetPassTwoFactorAuthentication(it, container)
            }
        }

    // Required only when the forced 2FA feature is on, the user has details from a 2FA-capable
    // auth module and one of the user's groups (or their ancestors) demands 2FA
    override val isRequiredTwoFactorAuthentication: Boolean
        get() =
            if (XdHubFeature.find("jetbrains.jetpass.service.forced2FA")?.enabled == true) {
                // The details query only checks that at least one match exists. Because &&
                // short-circuits, group ancestry is walked only when the user has details whose
                // auth module supports two-factor authentication.
                XdBaseUserDetails.query(
                    (XdBaseUserDetails::user eq xd) and
                        (XdBaseUserDetails::authSetting matches (XdAuthModule::supportsTwoFactorAuthentication eq true))
                ).any() && xd.groups.asSequence().any { group ->
                    group.ancestorGroups.asSequence().any(XdBaseUserGroup::requiredTwoFactorAuthentication)
                }
            } else false

    override val pendingTwoFactorAuthentication: JetPassTwoFactorAuthenticationSecret<XdTwoFactorAuthenticationSecret>?
        get() = transaction(true, null) {
            (xd as? XdUser)?.pendingTwoFactorAuthentication?.let {
                // The user's login is passed along with the pending secret, next to the secret
                // entity and the container.
                JetPassTwoFactorAuthenticationSecret(it, container, xd.login)
            }
        }

    override fun toString(): String {
        // The result is user: followed by the login, so login admin gives user:admin.
        return transaction { "user:${xd.login}" }
    }
}
