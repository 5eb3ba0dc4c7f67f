package jetbrains.youtrack.persistent

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.security.SecurityCompatible
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

/** An issue of a project; its id reads "<project short name>-<number in project>". */
class XdIssue(entity: Entity) : XdEntity(entity), SecurityCompatible {
    companion object : XdNaturalEntityType<XdIssue>(TrackerStore) {
        /** The issue with a readable id such as "DEMO-12", compared without regard to case; a deleted issue is not found. */
        fun findById(idReadable: String): XdIssue? {
            // The last dash splits key from number, so a key with dashes still parses: "A-B-7"
            // gives key "A-B" and number 7.
            val dash = idReadable.lastIndexOf('-')
            // No dash, or a dash at the start, leaves no key.
            if (dash <= 0) return null
            // A tail that is not a number gives null rather than an exception.
            val number = idReadable.substring(dash + 1).toLongOrNull() ?: return null
            val project = XdProject.findByKey(idReadable.substring(0, dash)) ?: return null
            // Deleted issues remain stored with isDeleted set, so matching the number alone is not
            // enough.
            return all().query(XdIssue::project eq project).asSequence().firstOrNull { it.numberInProject == number && !it.isDeleted }
        }

        /** A new issue of the project, numbered next in it, reported now by the reporter. */
        fun new(reporter: XdUser, project: XdProject, init: XdIssue.() -> Unit): XdIssue = new {
            this.project = project
            this.reporter = reporter
            this.updatedBy = reporter
            // init runs last and may override any of these values.
            this.numberInProject = project.nextIssueNumber()
            this.created = System.currentTimeMillis()
            this.updated = this.created
            init()
        }
    }

    /**
     * Deleting the project deletes its issues.
     */
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdStringProp()
    var usesMarkdown by xdBooleanProp()
    /**
     * A user who reported or last updated an issue cannot be deleted while the issue exists.
     */
    var reporter: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.FAIL)
    var updatedBy: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.FAIL)
    var created by xdLongProp()
    var updated by xdLongProp()
    /** When the issue got a resolved state; null while it is unresolved. */
    var resolved by xdNullableLongProp()
    var importedId by xdStringProp()
    var isDeleted by xdBooleanProp()
    /**
     * Deleting a user only removes them from the voters.
     */
    val voters by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
    /** Only members of these groups see the issue; nobody is excluded when it is empty. */
    val permittedGroup by xdLink0_N(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    /**
     * Attachments and comments are deleted with the issue.
     */
    val attachments by xdLink0_N(XdIssueAttachment, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    val comments by xdLink0_N(XdIssueComment, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    val tags by xdLink0_N(XdIssueTag, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Project "DEMO" with number 12 gives "DEMO-12".
     */
    val idReadable: String get() = "${project.shortName}-$numberInProject"

    val votes: Int get() = voters.size()

    val isResolved: Boolean get() = resolved != null

    /** Issues are reported as they are made: the tracker keeps no drafts of them. */
    val isReported: Boolean get() = true

    /** Whether the issue is reported in this transaction: it is made in it. */
    val becomesReported: Boolean get() = isNew

    /**
     * Runs before the issue's changes are saved, so any change stamps the time. It also stamps the
     * logged-in user, when there is one.
     */
    override fun beforeFlush() {
        updated = System.currentTimeMillis()
        xdLoggedInUserOrNull?.let { updatedBy = it }
    }

    /**
     * With nobody logged in there is no access.
     */
    fun isAccessible(operation: Operation): Boolean = xdLoggedInUserOrNull?.let { isAccessible(operation, it) } ?: false

    override fun isAccessible(operation: Operation, user: XdUser): Boolean {
        // The reporter passes the group restriction even outside the groups. The project
        // permission decides after that.
        if (!permittedGroup.isEmpty() && permittedGroup.asSequence().none { user.isInGroup(it) } && reporter != user) {
            return false
        }
        val permission = when (operation) {
            Operation.CREATE -> Permission.CREATE_ISSUE
            Operation.READ -> Permission.READ_ISSUE
            Operation.PRIVATE_READ -> Permission.PRIVATE_READ_ISSUE
            Operation.UPDATE -> Permission.UPDATE_ISSUE
            // Deleting one's own issue and another's need the same permission.
            Operation.DELETE, Operation.DELETE_NOT_OWN -> Permission.DELETE_ISSUE
            Operation.VIEW_WATCHERS -> Permission.VIEW_WATCHERS
            Operation.VIEW_VOTERS -> Permission.VIEW_VOTERS
        }
        return user.hasPermissionInProject(permission, project)
    }

    /**
     * Reads every comment, skipping deleted ones.
     */
    fun getCommentsCount(): Long = comments.asSequence().count { !it.deleted }.toLong()

    fun findAccessibleAttachments(operation: Operation = Operation.READ): XdQuery<XdIssueAttachment> =
            attachments.asSequence().filter { it.isAccessible(operation) }.asQuery(XdIssueAttachment)

    /**
     * Oldest first.
     */
    fun findAccessibleComments(): XdQuery<XdIssueComment> =
            comments.asSequence().filter { !it.deleted && it.isAccessible(Operation.READ) }.sortedBy { it.created }.asQuery(XdIssueComment)

    /** The tags on the issue that the current user may see. */
    fun findTags(): XdQuery<XdIssueTag> = tags.asSequence().filter { it.isVisible() }.asQuery(XdIssueTag)

    fun addAttachment(attachment: XdIssueAttachment) {
        // Sets the attachment's issue too, so both sides agree.
        attachment.issue = this
        attachments.add(attachment)
    }

    /** The attachment itself is kept: the issue's history shows it removed. */
    fun removeAttachment(attachment: XdIssueAttachment) {
        attachments.remove(attachment)
    }

    fun addComment(text: String, author: XdUser): XdIssueComment {
        val comment = XdIssueComment.new {
            this.text = text
            this.author = author
            this.issue = this@XdIssue
            this.created = System.currentTimeMillis()
            this.updated = this.created
            this.usesMarkdown = true
        }
        // The comment already names this issue; adding it to comments links it from the issue's
        // side.
        comments.add(comment)
        return comment
    }
}
