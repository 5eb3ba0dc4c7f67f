package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.watchFolder.RuleType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

/** A tag or saved search of a user, which the user can share with a group for reading and for changing. */
abstract class XdWatchFolder(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdWatchFolder>(TrackerStore)

    /**
     * Not unique: different owners, or one owner, may reuse a name.
     */
    var name by xdRequiredStringProp(trimmed = true)
    /**
     * CASCADE: deleting the owner deletes the folder.
     */
    var owner: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * CLEAR: deleting the group stops the sharing, and sharingSetting then reads null.
     */
    var visibleFor: XdUserGroup? by xdLink0_1(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    var updatableBy: XdUserGroup? by xdLink0_1(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    override val folderName: String get() = name

    /** With whom the folder is shared for reading; null when it is not. */
    val sharingSetting: SharingSetting? get() = visibleFor?.let { SharingSetting(it) }

    /** With whom the folder is shared for changing; null when it is not. */
    val updateShareSetting: SharingSetting? get() = updatableBy?.let { SharingSetting(it) }

    /**
     * Null stops the read sharing.
     */
    fun shareWith(group: XdUserGroup?) {
        visibleFor = group
    }

    /**
     * Null stops the update sharing.
     */
    fun shareUpdateWith(group: XdUserGroup?) {
        updatableBy = group
    }

    /** Whether the current user owns the folder or is in the group it is shared with. */
    fun isVisible(): Boolean {
        val user = xdLoggedInUserOrNull ?: return false
        // Members of the update group see the folder even when it is not shared for reading.
        return owner == user || visibleFor?.let { user.isInGroup(it) } == true || updatableBy?.let { user.isInGroup(it) } == true
    }

    /**
     * Watch rules are boolean properties named after the RuleType. Any user but the owner always
     * reads false.
     */
    fun isWatched(user: XdUser, rule: RuleType): Boolean = user == owner && entity.getProperty(rule.name) == true

    /** Only the owner's rules are kept. */
    fun setWatched(user: XdUser, rule: RuleType, watched: Boolean) {
        if (user != owner) return
        // Unwatching deletes the property rather than storing false; a missing property reads as
        // not watched.
        if (watched) entity.setProperty(rule.name, true) else entity.deleteProperty(rule.name)
    }

    class SharingSetting(val userGroup: XdUserGroup)
}
