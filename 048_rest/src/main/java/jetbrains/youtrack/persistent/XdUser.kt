package jetbrains.youtrack.persistent

import org.joda.time.DateTimeZone
import jetbrains.charisma.authentication.HubAccounts
import jetbrains.charisma.ring.ringDataStore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.findById as findEntityById
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A user of the tracker. Its roles, and those of its groups, decide what it may do. */
open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>(TrackerStore) {
        /**
         * isGuest compares logins exactly, while findUser ignores case.
         */
        const val GUEST_LOGIN = "guest"

        /** The user with this login, compared without regard to case. */
        fun findUser(login: String): XdUser? =
                all().asSequence().firstOrNull { it.login.equals(login, ignoreCase = true) }

        /** The user with this entity id; an unknown id throws. */
        fun findById(id: String): XdUser = findEntityById(id)

        val allUsers: XdQuery<XdUser> get() = all()

        /**
         * Exact login match; null when the store has no guest user.
         */
        val guest: XdUser? get() = all().query(XdUser::login eq GUEST_LOGIN).firstOrNull()
    }

    var login by xdRequiredStringProp(unique = true, trimmed = true)
    /**
     * Stored under "fullName"; the public fullName reads it and falls back to the login when it is
     * null or empty.
     */
    private var fullNameValue by xdStringProp(dbName = "fullName")
    var email by xdStringProp()
    var jabberAccountName by xdStringProp()
    var avatarUrl by xdStringProp()
    var isService by xdBooleanProp()
    var isSystem by xdBooleanProp()
    /**
     * A banned user fails hasPermission and hasPermissionInProject whatever its roles are.
     */
    var banned by xdBooleanProp()
    var filterFolder: XdIssueFolder? by xdLink0_1(XdIssueFolder, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The all-users group need not be linked here; allGroups and isInGroup add it anyway.
     */
    val groups by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * CASCADE: deleting the user deletes its role grants. CLEAR: deleting a grant unlinks it.
     */
    val userRoles by xdLink0_N(XdUserRole, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The tracker keeps no password: the hub's user with this login has it. Writing links the user to that hub user, made in
     * the hub with the password when there is none (an existing hub user keeps its own).
     */
    var password: String?
        get() = null
        set(value) {
            // A null write does nothing. The hub account uses the current login and full name, so
            // set those before the password.
            if (value != null) ringDataStore.setRingId(entity, HubAccounts.findOrCreate(login, fullName, value))
        }

    /** The name to show; the login when none is set. */
    var fullName: String
        get() = fullNameValue?.takeIf { it.isNotEmpty() } ?: login
        set(value) {
            fullNameValue = value
        }

    /**
     * Exact match, so a login "Guest" is not the guest.
     */
    val isGuest: Boolean get() = login == GUEST_LOGIN

    /**
     * A new wrapper on each read; it holds only the user, and its filterFolder is stored on the
     * user.
     */
    val profile: XdUserProfile get() = XdUserProfile(this)

    /** The groups the user is in, the all-users group included. */
    val allGroups: Sequence<XdUserGroup>
        get() = (groups.asSequence() + XdUserGroup.allUsersGroups()).distinct()

    /**
     * Repeated roles are harmless here, because callers only ask whether any role matches.
     */
    private fun roles(): Sequence<XdUserRole> =
            userRoles.asSequence() + allGroups.flatMap { it.userRoles.asSequence() }

    /** Whether some role of the user grants the permission, globally or in any project. */
    fun hasPermission(permission: Permission): Boolean = !banned && roles().any { it.role.hasPermission(permission) }

    /** Whether some role of the user grants the permission globally or in this project. */
    fun hasPermissionInProject(permission: Permission, project: XdProject): Boolean =
            !banned && roles().any { it.role.hasPermission(permission) && (it.isGlobal || it.projects.contains(project)) }

    /**
     * Any all-users group counts without a link.
     */
    fun isInGroup(group: XdUserGroup): Boolean = group.allUsersGroup || groups.contains(group)

    /** The user's unsent comment on the issue, if any. */
    fun getDraftComment(issue: XdIssue): XdIssueCommentDraft? =
            XdIssueCommentDraft.filter { (it.author eq this@XdUser) and (it.issue eq issue) }.firstOrNull()

    /**
     * Reuses the user's existing draft on the issue, so repeated calls return the same draft.
     */
    fun getOrCreateDraftComment(issue: XdIssue): XdIssueCommentDraft =
            getDraftComment(issue) ?: XdIssueCommentDraft.new {
                this.author = this@XdUser
                this.issue = issue
            }

    /** Trims the login; a login must not be empty nor contain spaces or slashes. */
    fun fixLogin() {
        // The trimmed value is written before the check. For example, " bob " becomes "bob", while
        // "a/b" or an empty login throws IllegalArgumentException.
        login = login.trim()
        require(login.isNotEmpty() && login.none { it.isWhitespace() || it == '/' }) { "Invalid login [$login]" }
    }
}

/** The settings of a user that the tracker keeps for its pages. */
class XdUserProfile(val user: XdUser) {
    /** The zone the user's times are shown in: the server's, as users have no zone of their own here. */
    val timeZone: DateTimeZone get() = DateTimeZone.getDefault()

    /** The projects the user works in: those not archived whose issues the user may read. */
    val relatedProjects: List<XdProject>
        get() = XdProject.all().asSequence().filter { !it.archived && user.hasPermissionInProject(Permission.READ_ISSUE, it) }.toList()

    var filterFolder: XdIssueFolder?
        get() = user.filterFolder
        set(value) {
            // Written on the user, so it outlasts this wrapper.
            user.filterFolder = value
        }
}
