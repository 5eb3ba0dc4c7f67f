/*
 * Stores a file attached to an issue or to a comment on it, with its content kept as a blob under
 * the CONTENT name. Both public factories end in newWithContent, which fills the name, type, size,
 * time and author. Read access needs a logged-in user and an attached issue that the user may
 * read, and it passes any group or user restriction. Other operations then check a permission in
 * the issue's project.
 */
package jetbrains.youtrack.persistent

import java.io.ByteArrayInputStream
import jetbrains.charisma.persistent.Base64Attach
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.io.FilenameUtils

/** A file attached to an issue or to a comment on it; the content is kept in the store. */
class XdIssueAttachment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>(TrackerStore) {
        const val CONTENT = "content"

        /** An attachment with the uploaded file's name, type and content, by the current user. */
        fun new(file: DiskFileItem): XdIssueAttachment = newWithContent(
                FilenameUtils.getName(file.name ?: "file").ifEmpty { "file" }, file.contentType, file.get())

        /** An attachment with the decoded content; null when there is none. */
        fun new(attach: Base64Attach): XdIssueAttachment? =
                if (attach.content.isEmpty()) null else newWithContent(attach.name, attach.mimeType, attach.content)

        /**
         * The MIME type falls back to application/octet-stream, and size is the byte count (a
         * 3-byte file gives 3). The author is null when no user is logged in.
         */
        private fun newWithContent(name: String, mimeType: String?, content: ByteArray) = new {
            this.name = name
            this.mimeType = mimeType ?: "application/octet-stream"
            this.size = content.size.toLong()
            this.created = System.currentTimeMillis()
            this.author = xdLoggedInUserOrNull
            // The content is written through the raw entity rather than a typed property, so it
            // can only be read back by the CONTENT name.
            entity.setBlob(CONTENT, ByteArrayInputStream(content))
        }
    }

    var name by xdRequiredStringProp(trimmed = true)
    var mimeType by xdStringProp()
    var size by xdLongProp()
    var created by xdLongProp()
    var author: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Deleting the issue deletes the attachment. Deleting the comment only clears this link, so
     * the attachment stays on the issue.
     */
    var issue: XdIssue? by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var comment: XdBaseIssueComment? by xdLink0_1(XdBaseIssueComment, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * When both permittedGroup and permittedUser are empty, anyone who may read the issue passes
     * the restriction.
     */
    val permittedGroup by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    val permittedUser by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The extension of the file name, without the dot. */
    val extension: String? get() = FilenameUtils.getExtension(name).takeIf { it.isNotEmpty() }

    fun withName(newName: String): XdIssueAttachment {
        name = newName
        return this
    }

    fun isAccessible(operation: Operation): Boolean {
        val user = xdLoggedInUserOrNull ?: return false
        // An attachment with no issue is never accessible, whatever the operation.
        val issue = issue ?: return false
        if (!issue.isAccessible(Operation.READ)) return false
        val restricted = !permittedGroup.isEmpty() || !permittedUser.isEmpty()
        // The author always passes the restriction. For example, if the attachment is limited to
        // group G and the user is not the author, not in G and not listed, even READ returns
        // false.
        if (restricted && author != user && permittedGroup.asSequence().none { user.isInGroup(it) }
                && permittedUser.asSequence().none { it == user }) {
            return false
        }
        return when (operation) {
            Operation.READ, Operation.VIEW_WATCHERS, Operation.VIEW_VOTERS -> true
            Operation.PRIVATE_READ -> user.hasPermissionInProject(Permission.PRIVATE_READ_ISSUE, issue.project)
            Operation.CREATE, Operation.UPDATE -> user.hasPermissionInProject(Permission.CREATE_ATTACHMENT_ISSUE, issue.project)
            // Deleting your own attachment needs DELETE_ATTACHMENT_ISSUE. Deleting anyone else's
            // needs DELETE_NOT_OWN_ATTACHMENT_ISSUE.
            Operation.DELETE -> user.hasPermissionInProject(
                    if (author == user) Permission.DELETE_ATTACHMENT_ISSUE else Permission.DELETE_NOT_OWN_ATTACHMENT_ISSUE, issue.project)
            Operation.DELETE_NOT_OWN -> user.hasPermissionInProject(Permission.DELETE_NOT_OWN_ATTACHMENT_ISSUE, issue.project)
        }
    }
}
