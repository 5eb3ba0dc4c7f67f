package jetbrains.charisma.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

object IssueAttachmentImpl {
    /** Whether the current user may attach files to the issue. */
    @JvmStatic
    fun canCreateAttachment(issue: Entity): Boolean {
        val user = xdLoggedInUserOrNull ?: return false
        val xdIssue = issue.toXd<XdIssue>()
        return user.hasPermissionInProject(Permission.CREATE_ATTACHMENT_ISSUE, xdIssue.project)
    }
}
