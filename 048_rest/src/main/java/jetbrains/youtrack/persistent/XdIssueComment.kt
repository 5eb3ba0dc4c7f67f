/*
 * A sent issue comment adds a soft-delete flag and its own group restriction to the base comment.
 * Access first requires the issue to be readable and the restriction to pass, with the author
 * exempt. The operation then picks a permission, checked in the issue's project.
 */
package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N

/** A sent comment on an issue. */
class XdIssueComment(entity: Entity) : XdBaseIssueComment(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>(TrackerStore)

    /** A comment deleted temporarily stays in the store and can be restored. */
    var deleted by xdBooleanProp()
    val permittedGroup by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * The comment stays linked to the issue, and getCommentsCount and findAccessibleComments skip
     * it.
     */
    fun deleteTemporarily() {
        deleted = true
    }

    /**
     * The comment is unlinked from the issue's comments before the entity itself is deleted.
     */
    override fun delete() {
        issue.comments.remove(this)
        super.delete()
    }

    fun isAccessible(operation: Operation): Boolean {
        val user = xdLoggedInUserOrNull ?: return false
        if (!issue.isAccessible(Operation.READ)) return false
        if (!permittedGroup.isEmpty() && permittedGroup.asSequence().none { user.isInGroup(it) } && author != user) return false
        val own = author == user
        val permission = when (operation) {
            Operation.READ, Operation.VIEW_WATCHERS, Operation.VIEW_VOTERS -> Permission.READ_ISSUE
            Operation.PRIVATE_READ -> Permission.PRIVATE_READ_ISSUE
            Operation.CREATE -> Permission.CREATE_COMMENT
            // The permission depends on ownership: an author editing their own comment needs
            // UPDATE_COMMENT, while anyone else needs UPDATE_NOT_OWN_COMMENT.
            Operation.UPDATE -> if (own) Permission.UPDATE_COMMENT else Permission.UPDATE_NOT_OWN_COMMENT
            Operation.DELETE -> if (own) Permission.DELETE_COMMENT else Permission.DELETE_NOT_OWN_COMMENT
            Operation.DELETE_NOT_OWN -> Permission.DELETE_NOT_OWN_COMMENT
        }
        return user.hasPermissionInProject(permission, issue.project)
    }
}
