/*
 * Group entity whose parent link changes only through setParent, which addSubGroup and
 * removeSubGroup also use. setParent does not check for loops;
 * assertNoSubGroupsCyclesWereIntroduced is a separate call that throws when the chain leads back
 * to this group.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdLink0_1

/** A group that users join: it may sit inside another group and hold subgroups. */
class XdUserGroup(entity: Entity) : XdBaseUserGroup(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdUserGroup>("JPUserGroup") {
        /**
         * Without a parent the group stays top level, with parentGroup null.
         */
        fun new(name: String?, parent: XdBaseUserGroup? = null): XdUserGroup = new {
            init(name)
            if (parent != null) setParent(parent)
        }
    }

    /**
     * Deleting this group only clears the link, but deleting the parent deletes this group and, in
     * turn, its own subgroups.
     */
    override var parentGroup: XdBaseUserGroup? by xdLink0_1(XdBaseUserGroup::subGroups, onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

    override fun addUser(user: XdBaseUser) {
        users.add(user)
    }

    override fun removeUser(user: XdBaseUser) {
        users.remove(user)
    }

    override fun addSubGroup(group: XdBaseUserGroup) {
        group.setParent(this)
    }

    override fun removeSubGroup(group: XdBaseUserGroup) {
        // A group whose parent is some other group is left untouched.
        if (group.parentGroup == this) group.setParent(null)
    }

    override fun setParent(group: XdBaseUserGroup?) {
        parentGroup = group
    }

    /** Refuses a parent chain that leads back to this group. */
    fun assertNoSubGroupsCyclesWereIntroduced() {
        if (parentGroups.any { it == this } || transitiveSubgroups.contains(parentGroup)) {
            jetbrains.jetpass.userManagement.persistence.throwUserConstraintValidationException(this, "Group $name can't be a subgroup of itself")
        }
    }
}
