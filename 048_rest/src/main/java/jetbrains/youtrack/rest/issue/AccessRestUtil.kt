/*
 * Guards REST handlers by turning failed permission checks on issues, attachments and comments
 * into ForbiddenException. Callers invoke these before doing the work, and returning normally
 * means access is granted. Messages reuse the lower-cased operation name, so READ reads as read.
 */
package jetbrains.youtrack.rest.issue

import jetbrains.charisma.persistent.IssueAttachmentImpl
import jetbrains.charisma.persistent.getXdLoggedInUser
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment

fun XdIssue.checkAccess(operation: Operation) {
    if (!isAccessible(operation)) {
        throw ForbiddenException("You have no access to ${operation.name.toLowerCase()} issue.")
    }
}

/**
 * Checks the attachment's own permission before checking that it belongs to this issue. A caller
 * lacking permission therefore gets the permission message even when the issue is also wrong.
 */
fun XdIssue.checkAccess(attachment: XdIssueAttachment, operation: Operation) {
    if (!attachment.isAccessible(operation)) {
        throw ForbiddenException("You don't have permissions to ${operation.name.toLowerCase()} this attachment")
    }
    if (attachment.issue != this) {
        throw ForbiddenException("You can't access this attachment in context of wrong issue")
    }
}

/**
 * Throws rather than returning a result. It first requires attachment-creation rights on the issue
 * entity.
 */
fun XdIssue.canCreateAttachment(authorLogin: String?, created: Long?) {
    if (!IssueAttachmentImpl.canCreateAttachment(entity)) {
        throw ForbiddenException("You have no access to attach files. ${Permission.CREATE_ATTACHMENT_ISSUE.humanizedName} permission is required")
    }
    // Setting an explicit author or creation time needs ADMIN_UPDATE_APP. An empty or null login
    // together with a null created counts as neither being set.
    if ((!authorLogin.isNullOrEmpty() || created != null) && !getXdLoggedInUser().hasPermission(Permission.ADMIN_UPDATE_APP)) {
        throw ForbiddenException(
                "You have no access to manual setup of attachment author or creation date. ${Permission.ADMIN_UPDATE_APP.humanizedName} is required."
        )
    }
}


fun XdIssueComment.checkAccess(operation: Operation) {
    if (!isAccessible(operation)) {
        throw ForbiddenException("You don't have permissions to ${operation.name.toLowerCase()} this comment.")
    }
}
