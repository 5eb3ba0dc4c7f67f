package jetbrains.jetpass.userManagement.persistence.merge.group

import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup

/** Moves what a part of the program keeps for a group from a group being merged to the one that stays. */
interface GroupMergeHandler {
    /**
     * Called with the group that goes away first and the group that is kept second.
     */
    fun merge(removed: XdUserGroup, staying: XdUserGroup)
}
