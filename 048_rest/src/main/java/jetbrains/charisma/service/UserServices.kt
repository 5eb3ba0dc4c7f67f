package jetbrains.charisma.service

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** Who may see and change whose profile, and what the profile remembers. */
class UserProfileService {
    fun isProfileAccessible(operation: Operation, target: XdUser): Boolean {
        // When nobody is logged in, no profile may be seen or changed.
        val user = xdLoggedInUserOrNull ?: return false
        val own = user == target
        // Reading needs the permission for one's own profile or for others', and a non-guest may
        // always read their own. Any other operation is a change: one's own profile with
        // UPDATE_PROFILE when not the guest, or anyone's profile with UPDATE_USER.
        return when (operation) {
            Operation.READ -> user.hasPermission(if (own) Permission.READ_PROFILE else Permission.READ_NOT_OWN_PROFILE) || own && !user.isGuest
            else -> own && !user.isGuest && user.hasPermission(Permission.UPDATE_PROFILE) || user.hasPermission(Permission.UPDATE_USER)
        }
    }

    fun getGeneralUserProfile(user: XdUser) = GeneralUserProfile(user)

    fun getSearchRequest(user: XdUser) = SearchRequest(user)

    /** The searches a user saves. */
    class SearchRequest(private val user: XdUser) {
        // A new list is built on each read, so a result already taken does not follow later saves.
        val savedQueries: Iterable<Entity>
            get() = XdSavedQuery.all().query(XdSavedQuery::owner eq user).asSequence().map { it.entity }.toList()

        /** Saves the query under the name, replacing the user's saved search of that name. */
        fun save(name: String, query: String): Entity {
            // Names are matched exactly, case included; a new saved search is made only when the
            // user has none of that name.
            val existing = XdSavedQuery.all().query(XdSavedQuery::owner eq user).asSequence().firstOrNull { it.name == name }
            return (existing ?: XdSavedQuery.new {
                this.owner = user
                this.name = name
            }).also { it.query = query }.entity
        }
    }

    /**
     * lastCreatedIssue is null when the user has reported no issue.
     */
    class GeneralUserProfile(private val user: XdUser) {
        /** The last issue the user reported. */
        val lastCreatedIssue: Entity?
            get() = XdIssue.all().query(XdIssue::reporter eq user).asSequence().maxByOrNull { it.created }?.entity
    }
}

val userProfileService = UserProfileService()

/** The saved searches and tags of users. */
class WatchFolderService {
    /** The user's own tags and those shared with the user. */
    fun findTags(user: XdUser): XdQuery<XdIssueTag> =
            XdIssueTag.all().asSequence().filter { it.owner == user || it.visibleFor?.let { g -> user.isInGroup(g) } == true }
                    .sortedBy { it.name.toLowerCase() }.asQuery(XdIssueTag)

    /** The user's own saved searches and those shared with the user. */
    fun findSavedQueries(user: XdUser): XdQuery<XdSavedQuery> =
            XdSavedQuery.all().asSequence().filter { it.owner == user || it.visibleFor?.let { g -> user.isInGroup(g) } == true }
                    .sortedBy { it.name.toLowerCase() }.asQuery(XdSavedQuery)
}

val watchFolderService = WatchFolderService()
