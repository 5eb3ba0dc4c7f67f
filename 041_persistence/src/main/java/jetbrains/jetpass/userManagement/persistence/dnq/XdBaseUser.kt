/*
 * Defines the common part of every user: a unique login, ban and access data, and links to groups,
 * teams, dashboards, licenses and owned credentials. Roles in effect come from the groups the user
 * is in, those groups' ancestors, and teams reached directly or through those groups. A registered
 * XdUser gets a profile as it is made. Every new user gets its creation time at its first flush.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdApprovedScope
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdPermanentToken
import jetbrains.jetpass.userManagement.persistence.dnq.oauth.XdRefreshToken
import jetbrains.jetpass.userManagement.persistence.dnq.totp.XdApplicationPassword
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.union
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime

/** A user of the hub, a registered one or the guest. Logins are unique among all users. */
abstract class XdBaseUser(entity: Entity) : XdAuthorityHolder(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdBaseUser>("JPBaseUser")

    var login by xdRequiredStringProp(unique = true, trimmed = true)
    var visibleName by xdStringProp(trimmed = true)
    var banned by xdBooleanProp()
    var banReason by xdStringProp()
    var created by xdDateTimeProp()
    var lastAccessTime by xdDateTimeProp()

    /** The visible name, or the login when there is none. */
    val displayName: String
        get() = visibleName?.takeIf { it.isNotEmpty() } ?: login

    /**
     * As a role holder, the user shows its display name, while presentation gives the login, which
     * is unique.
     */
    override val name: String
        get() = displayName

    override val presentation: String
        get() = login

    /**
     * These four links are cleared on either side's deletion. Removing a user leaves its groups,
     * teams and licenses in place, and removing one of them only drops the link.
     */
    val groups: XdMutableQuery<XdBaseUserGroup> by xdLink0_N(XdBaseUserGroup::users, onDelete = CLEAR, onTargetDelete = CLEAR)
    val teams: XdMutableQuery<XdProjectTeam> by xdLink0_N(XdProjectTeam::users, onDelete = CLEAR, onTargetDelete = CLEAR)
    /**
     * Unlike the other links, deleting the user deletes its dashboard entries too.
     */
    val dashboards: XdMutableQuery<XdUserDashboard> by xdLink0_N(XdUserDashboard::user, onDelete = CASCADE, onTargetDelete = CLEAR)
    val licenses: XdMutableQuery<XdLicenseSettings> by xdLink0_N(XdLicenseSettings::users, onDelete = CLEAR, onTargetDelete = CLEAR)

    /**
     * Child links: these credentials and names are owned by the user and are deleted with it.
     */
    val vcsUserNames: XdMutableQuery<XdVCSUserName> by xdChildren0_N(XdVCSUserName::user)
    val sshPublicKeys: XdMutableQuery<XdSshPublicKey> by xdChildren0_N(XdSshPublicKey::user)
    val refreshTokens: XdMutableQuery<XdRefreshToken> by xdChildren0_N(XdRefreshToken::user)
    val approvedScopes: XdMutableQuery<XdApprovedScope> by xdChildren0_N(XdApprovedScope::user)
    val permanentTokens: XdMutableQuery<XdPermanentToken> by xdChildren0_N(XdPermanentToken::user)
    val applicationPasswords: XdMutableQuery<XdApplicationPassword> by xdChildren0_N(XdApplicationPassword::user)

    /** The email addresses of the user, from the profile and from login details. */
    val emailContacts: XdQuery<XdEmailContact>
        get() = (this as? XdUser)?.let { XdEmailContact.query(XdEmailContact::user eq it) } ?: XdEmailContact.emptyQuery()

    /**
     * Empty for any user that is not an XdUser.
     */
    val jabberContacts: XdQuery<XdJabberContact>
        get() = (this as? XdUser)?.let { XdJabberContact.query(XdJabberContact::user eq it) } ?: XdJabberContact.emptyQuery()

    /**
     * The base type has neither a profile nor contacts; subtypes that keep them override these.
     */
    open val profile: XdProfile?
        get() = null

    open val contacts: XdQuery<XdContact>
        get() = XdContact.emptyQuery()

    /** The groups the user is in, and all their ancestors. */
    val transitiveGroups: XdQuery<XdBaseUserGroup>
        get() = groups.asSequence().fold(XdBaseUserGroup.emptyQuery()) { sum, group -> sum union group.ancestorGroups }

    /** The teams the user is in directly or through a group. */
    val transitiveTeams: XdQuery<XdProjectTeam>
        get() = teams union transitiveGroups.flatMapDistinct(XdBaseUserGroup::teams)

    /**
     * Collected into a Set, so a team reached both directly and through a group counts once.
     * transitiveProjectRoles reads every role from this holder and these parents.
     */
    override val parentAuthorityHolders: Set<XdAuthorityHolder>
        get() = transitiveGroups.asSequence().toSet() + transitiveTeams.asSequence()

    /** A registered user gets the profile it must have as it is made. */
    override fun constructor() {
        super.constructor()
        if (this is XdUser) {
            // The smart cast makes this XdUser's own writable profile; other user types get none.
            profile = XdProfile.new()
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()
        // Set only at the first flush of a new user, and only if no time was given before. Later
        // flushes never change it.
        if (isNew && created == null) {
            created = DateTime.now()
        }
    }
}
