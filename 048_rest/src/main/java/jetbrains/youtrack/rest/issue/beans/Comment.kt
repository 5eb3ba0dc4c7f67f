/*
 * JAXB bean for an issue comment: flat attributes plus a "replies" wrapper of nested Comment
 * elements. The XdIssueComment constructor copies identity, author, issue, timestamps and
 * visibility group. It uses getText to decide whether the text is rendered markup or raw text.
 * That constructor always sets replies to an empty list, so any nesting has to be filled in
 * afterwards by whoever builds the tree.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.rest.RestUtil
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.youtrack.persistent.XdIssueComment

import kotlinx.dnq.query.firstOrNull

@XmlRootElement(name = "comment")
@XmlType(name = "Comment")
@XmlAccessorType(XmlAccessType.FIELD)
class Comment {

    @XmlAttribute(name = "id")
    lateinit var id: String

    @XmlAttribute(name = "author")
    lateinit var author: String

    @XmlAttribute(name = "authorFullName")
    lateinit var authorFullName: String

    @XmlAttribute(name = "issueId")
    lateinit var issueId: String

    @XmlAttribute(name = "parentId")
    var parentId: String? = null

    @XmlAttribute(name = "deleted")
    var deleted: Boolean = false

    @XmlAttribute(name = "jiraId")
    var jiraId: String? = null

    @XmlAttribute(name = "text")
    var text: String? = null

    @XmlAttribute(name = "shownForIssueAuthor")
    var shownForIssueAuthor: Boolean = false

    @XmlAttribute(name = "created")
    var created: Long = 0

    @XmlAttribute(name = "updated")
    var updated: Long = 0

    @XmlAttribute(name = "permittedGroup")
    var permittedGroup: String? = null

    @XmlAttribute(name = "markdown")
    var markdown: Boolean = true

    @XmlElementWrapper(name = "replies")
    @XmlElement(name = "comment")
    var comment = emptyList<Comment>()

    /**
     * When wikifyDescription is true, the text is rendered in the context of the comment's issue,
     * with stack traces expanded, absolute links and no JavaScript. The comment's own usesMarkdown
     * flag decides whether it is treated as markdown. Otherwise the raw text is only stripped of
     * characters that XML cannot carry.
     */
    private fun getText(comment: XdIssueComment, wikifyDescription: Boolean): String {
        if (wikifyDescription) {
            return markupRenderFactory.createBuilder()
                    .contextIssue(comment.issue)
                    .expandStacktraces(true)
                    .absoluteLinks()
                    .noJs()
                    .markdown(comment.usesMarkdown)
                    .render(comment.text)
        }
        return RestUtil.removeInvalidXmlChars(comment.text)
    }

    /**
     * Unmarshalled comments default to markdown = true.
     */
    constructor() {
        markdown = true
    }

    /**
     * Every comment built here starts with no replies, whatever the source comment has.
     */
    constructor(comment: XdIssueComment, wikifyDescription: Boolean) : this() {
        this.markdown = true
        this.comment = emptyList()
        this.id = comment.entityId.toString()
        this.author = comment.author.login
        this.authorFullName = comment.author.fullName
        this.issueId = comment.issue.idReadable
        this.deleted = comment.deleted
        this.jiraId = comment.importedId
        // getText reads comment.issue and comment.text, so it must run after the comment is
        // available, not from the no-arg path.
        this.text = getText(comment, wikifyDescription)
        this.created = comment.created
        this.updated = comment.updated
        // Only the first permitted group is exported. With no group, permittedGroup stays null.
        val group = comment.permittedGroup.firstOrNull()
        this.permittedGroup = group?.name
        // Replaces the earlier true default with the comment's actual flag.
        this.markdown = comment.usesMarkdown
    }

}
