/*
 * Defines the built-in group whose members are worked out by query instead of stored links. Adding
 * or removing a user does nothing. The group can only be a top-level group: other groups may be
 * placed under it, but it refuses any parent.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

/** The group that every registered user is in, without being linked to it. */
class XdAllUsersGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdAllUsersGroup>("JPAllUsersGroup") {
        const val NAME = "All Users"

        val instance: XdAllUsersGroup by xdSingleton(XdAllUsersGroup) { init(NAME) }
    }

    override val parentGroup: XdBaseUserGroup?
        get() = null

    /**
     * Read anew each time, so a newly made user counts at once. The guest is left out by login,
     * not by type.
     */
    override val transitiveUsers: XdQuery<XdBaseUser>
        get() = XdBaseUser.query(XdBaseUser::login ne XdGuestUser.GUEST_LOGIN)

    override fun addUser(user: XdBaseUser) {}

    override fun removeUser(user: XdBaseUser) {}

    override fun addSubGroup(group: XdBaseUserGroup) {
        group.setParent(this)
    }

    override fun removeSubGroup(group: XdBaseUserGroup) {
        // Clears the parent only when it is this group, so a group that sits under another parent
        // is left where it is.
        if (group.parentGroup == this) group.setParent(null)
    }

    override fun setParent(group: XdBaseUserGroup?) {
        if (group != null) throw IllegalArgumentException("$NAME can't be a subgroup")
    }
}
