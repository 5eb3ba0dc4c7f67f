package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

/** A comment on an issue, sent or still a draft; files can be attached to either. */
abstract class XdBaseIssueComment(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBaseIssueComment>(TrackerStore)

    var text by xdStringProp()
    /**
     * Deleting the author or the issue deletes the comment too.
     */
    var author: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var usesMarkdown by xdBooleanProp()
    var importedId by xdStringProp()
    var created by xdLongProp()
    /** When the text last changed; the creation time until then. */
    var updated by xdLongProp()
    /**
     * Deleting the comment deletes its attachments; deleting an attachment only drops it from the
     * list.
     */
    val attachments by xdLink0_N(XdIssueAttachment, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    fun addAttachment(attachment: XdIssueAttachment) {
        /**
         * The attachment points back to both the comment's issue and the comment, so it is
         * reachable from either side.
         */
        attachment.issue = issue
        attachment.comment = this
        attachments.add(attachment)
    }
}

/** The comment a user is writing on an issue; it has no readers but its author. */
class XdIssueCommentDraft(entity: Entity) : XdBaseIssueComment(entity) {
    companion object : XdNaturalEntityType<XdIssueCommentDraft>(TrackerStore)
}
