package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A project: its issues are numbered in it and its fields are what its issues carry. */
class XdProject(entity: Entity) : XdIssueFolder(entity) {
    companion object : XdNaturalEntityType<XdProject>(TrackerStore) {
        /** The project whose short name is the key, compared without regard to case. */
        fun findByKey(key: String): XdProject? = all().asSequence().firstOrNull { it.shortName.equals(key, ignoreCase = true) }
    }

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    /**
     * findByKey compares this without regard to case, and a search writes it as the folder name.
     */
    var shortName by xdRequiredStringProp(unique = true, trimmed = true)
    var description by xdStringProp()
    var archived by xdBooleanProp()
    /**
     * CLEAR: deleting the user leaves the project with no leader.
     */
    var leader: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    var createdBy: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    /** The number of the last issue created in the project. */
    var lastIssueNumber by xdLongProp()

    override val folderName: String get() = shortName

    /**
     * Every issue linked to this project, with no permission filtering.
     */
    override fun getIssues(): Sequence<XdIssue> = XdIssue.all().query(XdIssue::project eq this).asSequence()

    /** The number for the next issue of the project. */
    /** Reading needs the permission to read the project, changing it the permission to update it. */
    fun isAccessible(operation: Operation, user: XdUser? = xdLoggedInUserOrNull): Boolean =
            user != null && user.hasPermissionInProject(if (operation == Operation.READ) Permission.READ_PROJECT else Permission.UPDATE_PROJECT, this)

    /**
     * Raises the stored counter and returns the new value. For example, 41 becomes 42, and 42 is
     * returned. A long property starts at 0, so the first number is 1.
     */
    fun nextIssueNumber(): Long {
        lastIssueNumber += 1
        return lastIssueNumber
    }
}
