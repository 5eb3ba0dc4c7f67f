package jetbrains.charisma.persistence.security

import jetbrains.youtrack.persistent.XdUserGroup

/**
 * Falls back to the constant name when no all-users group is stored.
 */
object UserGroupImpl {
    /** The name of the group every user is in. */
    @JvmStatic
    fun getAllUsersGroupNameInLocale(): String = XdUserGroup.allUsersGroups().firstOrNull()?.name ?: XdUserGroup.ALL_USERS
}
