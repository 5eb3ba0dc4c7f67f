package jetbrains.charisma.persistent

import java.io.ByteArrayInputStream
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.toXd

object IssueAttachmentImpl {
    /** Whether the current user may attach files to the issue. */
    @JvmStatic
    fun canCreateAttachment(issue: Entity): Boolean {
        // With no principal and no guest, nobody may attach.
        val user = xdLoggedInUserOrNull ?: return false
        val xdIssue = issue.toXd<XdIssue>()
        // The right is checked in the issue's project, not globally.
        return user.hasPermissionInProject(Permission.CREATE_ATTACHMENT_ISSUE, xdIssue.project)
    }

    /** The attachment's content, type and size become those of the decoded file. */
    fun updateFromBase64(attach: Base64Attach, attachment: Entity) {
        val xd = attachment.toXd<XdIssueAttachment>()
        // The blob is replaced whole, not appended to.
        attachment.setBlob(XdIssueAttachment.CONTENT, ByteArrayInputStream(attach.content))
        xd.mimeType = attach.mimeType
        // The size is the decoded byte count, not the length of the base64 text.
        xd.size = attach.content.size.toLong()
    }

    /** Only these groups and users (and the author) see the attachment; none means everybody. */
    fun setPermitted(groups: Iterable<Entity>, users: Iterable<Entity>, attachment: Entity) {
        val xd = attachment.toXd<XdIssueAttachment>()
        // Both lists are cleared first, so a call sets the permitted ones rather than adding to
        // them. Two empty inputs open the attachment to everybody.
        xd.permittedGroup.clear()
        xd.permittedUser.clear()
        groups.forEach { xd.permittedGroup.add(it.toXd<XdUserGroup>()) }
        users.forEach { xd.permittedUser.add(it.toXd<XdUser>()) }
    }
}
