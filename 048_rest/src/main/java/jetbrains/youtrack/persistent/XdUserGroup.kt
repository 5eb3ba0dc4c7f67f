package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.security.XdUserRole
import kotlinx.dnq.XdEntity
import kotlinx.dnq.util.findById as findEntityById
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A group of users; roles granted to a group apply to all its members. */
class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>(TrackerStore) {
        const val ALL_USERS = "All Users"

        /** The group with this name, compared without regard to case. */
        fun find(name: String): XdUserGroup? = all().asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

        /**
         * An unknown id throws rather than returning null.
         */
        fun findById(id: String): XdUserGroup = findEntityById(id)

        /**
         * All groups flagged as all-users; allUsers takes the first and throws
         * NoSuchElementException when there is none.
         */
        fun allUsersGroups(): Sequence<XdUserGroup> = all().query(XdUserGroup::allUsersGroup eq true).asSequence()

        /** The group every user is in; made when the store is set up. */
        val allUsers: XdUserGroup get() = allUsersGroups().first()

        override fun initEntityType() {
            // Checks the flag, not the name, so a renamed all-users group is kept and no second
            // one is made.
            if (all().query(XdUserGroup::allUsersGroup eq true).firstOrNull() == null) {
                new {
                    name = ALL_USERS
                    allUsersGroup = true
                    description = "Every user of the tracker"
                }
            }
        }
    }

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var description by xdStringProp()
    /** New users join the group when they are created. */
    var addNewUser by xdBooleanProp()
    /**
     * Members are implied: isInGroup and aggregatedUsers take in every user without links.
     */
    var allUsersGroup by xdBooleanProp()
    /**
     * CASCADE: deleting the group deletes its role grants.
     */
    val userRoles by xdLink0_N(XdUserRole, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The users in the group; every user for the all-users group. */
    val aggregatedUsers: XdQuery<XdUser>
        get() = if (allUsersGroup) XdUser.all() else XdUser.all().asSequence().filter { u -> u.groups.contains(this) }.asQuery(XdUser)
}
