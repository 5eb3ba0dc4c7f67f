/*
 * Builds a JAXB-serializable snapshot of an issue for the REST API, written out as an issue
 * element with identifier attributes and lists of field, comment and tag elements. The secondary
 * constructor fills every property from an XdIssue. It passes a shouldIncludeField predicate into
 * each helper, so callers choose which field names are emitted. getFields collects the built-in
 * properties into a map and drops null or empty values, then appends links, readable custom
 * fields, sprints, voters and attachments. Comments and tags stay null rather than empty when
 * excluded, so JAXB leaves their elements out entirely.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.complex.user.UserFieldType
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.event.SprintFieldMarshaller

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isNotEmpty

@XmlRootElement(name = "issue")
@XmlType(name = "Issue")
@XmlAccessorType(XmlAccessType.FIELD)
class Issue() {
    @field:XmlAttribute(name = "id")
    lateinit var id: String

    @field:XmlAttribute(name = "entityId")
    lateinit var entityId: String

    @field:XmlAttribute(name = "jiraId")
    var jiraId: String? = null

    /**
     * Set only by the secondary constructor; reading it on an instance built with the primary
     * constructor throws UninitializedPropertyAccessException.
     */
    @field:XmlElement(name = "field")
    lateinit var field: List<IssueField>

    @field:XmlElement(name = "comment")
    var comment: List<Comment>? = null

    @field:XmlElement(name = "tag")
    var tag: List<IssueTag>? = null

    /**
     * Assembles the field list in a fixed sequence: plain string properties, links, custom fields,
     * sprints, voters, attachments. Each group is gated by shouldIncludeField and by permission or
     * non-emptiness checks.
     */
    private fun getFields(issue: XdIssue, wikifyDescription: Boolean, shouldIncludeField: (String) -> Boolean): List<IssueField> {
        val result = mutableListOf<IssueField>()
        // A HashMap iterates in hash order, so the plain fields are not emitted in the order they
        // are put here.
        hashMapOf<String, String?>().apply {
            conditionalPut("projectShortName", shouldIncludeField) { issue.project.shortName }
            conditionalPut("numberInProject", shouldIncludeField) { issue.numberInProject.toString() }
            conditionalPut("summary", shouldIncludeField) { issue.summary }
            conditionalPut("description", shouldIncludeField) {
                when {
                    // Renders the description to HTML with absolute links and no scripts, using
                    // markdown or the other markup according to the issue's own setting.
                    wikifyDescription -> markupRenderFactory
                            .createBuilder()
                            .contextIssue(issue)
                            .expandStacktraces(true)
                            .absoluteLinks()
                            .noJs()
                            .markdown(issue.usesMarkdown)
                            .render(issue.description)
                    else -> issue.description
                }
            }
            // Reports the requested flag, not whether rendering actually changed the text.
            conditionalPut("wikified", shouldIncludeField) { wikifyDescription.toString() }
            conditionalPut("created", shouldIncludeField) { issue.created.toString() }
            conditionalPut("updated", shouldIncludeField) { issue.updated.toString() }
            conditionalPut("updaterName", shouldIncludeField) { issue.updatedBy.login }
            conditionalPut("updaterFullName", shouldIncludeField) { issue.updatedBy.fullName }
            conditionalPut("resolved", shouldIncludeField) { issue.resolved?.toString() }
            conditionalPut("reporterName", shouldIncludeField) { issue.reporter.login }
            conditionalPut("reporterFullName", shouldIncludeField) { issue.reporter.fullName }
            conditionalPut("commentsCount", shouldIncludeField) { issue.getCommentsCount().toString() }
            conditionalPut("votes", shouldIncludeField) { issue.votes.toString() }
            // Only the first permitted group's name is exported; with no group the value is null
            // and the field is dropped.
            conditionalPut("permittedGroup", shouldIncludeField) { issue.permittedGroup.firstOrNull()?.name }
            conditionalPut("markdown", shouldIncludeField) { issue.usesMarkdown.toString() }
        }.forEach { (key, value) ->
            if (!value.isNullOrEmpty()) {
                result += SingleField(key, value)
            }
        }
        // The predicate is checked first, so the link query runs only when links were requested.
        if (shouldIncludeField("links") && IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue.entity).isNotEmpty()) {
            result += LinkField(issue)
        }

        // A custom field is exported only if its name is requested, the current user may READ it
        // on this issue, and it holds at least one value.
        issue.project.fields.asIterable()
                .filter { customField ->
                    shouldIncludeField(customField.prototype.name) &&
                            customField.isAccessibleInIssue(Operation.READ, issue) &&
                            customField.prototype.getValues(issue).isNotEmpty()
                }
                .forEach { customField ->
                    val values = customField.prototype.getValues(issue)
                    // User-typed fields keep only their XdUser values and become a MultiUserField;
                    // every other type is wrapped as CustomFieldValue.
                    result += when (customField.prototype.type) {
                        is UserFieldType -> MultiUserField(customField.prototype.name, values.filterIsInstance<XdUser>())
                        else -> CustomFieldValue(issue, customField)
                    }
                }

        // The sprint field is added whenever the marshaller returns one, independent of
        // shouldIncludeField.
        val sprintFieldMarshaller = ServiceLocator.getBean("sprintFieldMarshaller") as SprintFieldMarshaller
        val sprints: IssueField? = sprintFieldMarshaller.marshall(issue)
        sprints?.let { result.add(it) }

        val voterName = "voterName"

        // Voters need the VIEW_VOTERS permission, at least one voter, and the voterName field to
        // be requested.
        if (issue.isAccessible(Operation.VIEW_VOTERS)) {
            if (issue.voters.isNotEmpty() && shouldIncludeField(voterName)) {
                result += MultiUserField(voterName, issue.voters.asIterable())
            }
        }

        if (shouldIncludeField("attachments")) {
            val attachments = issue.findAccessibleAttachments()
            if (attachments.isNotEmpty()) {
                result += AttachmentField(attachments.asIterable())
            }
        }
        return result
    }

    private fun getComments(issue: XdIssue,
                            wikifyDescription: Boolean,
                            useGlobalLinks: Boolean,
                            shouldIncludeField: (String) -> Boolean): List<Comment>? {
        // Returning null instead of an empty list makes the comment elements disappear from the
        // output.
        if (!shouldIncludeField("comment")) {
            return null
        }
        return issue.findAccessibleComments().asIterable().map {
            Comment(it,
                    wikifyDescription)
        }
    }

    private fun getTags(issue: XdIssue, shouldIncludeField: (String) -> Boolean): List<IssueTag>? {
        if (!shouldIncludeField("tag")) {
            return null
        }
        return issue.findTags().asIterable().map { IssueTag(it) }
    }

    /**
     * getValue is lazy and runs only for included keys, so excluded fields cost no lookup or
     * markup rendering.
     */
    fun MutableMap<String, String?>.conditionalPut(key: String,
                                                   shouldIncludeField: (String) -> Boolean,
                                                   getValue: () -> String?) {
        if (shouldIncludeField(key)) set(key, getValue())
    }

    constructor(issue: XdIssue,
                wikifyDescription: Boolean,
                useGlobalLinks: Boolean,
                shouldIncludeField: (String) -> Boolean) : this() {
        // The readable identifier goes to id, while the stringified internal entity id goes to
        // entityId.
        this.id = issue.idReadable
        this.entityId = issue.entityId.toString()
        this.jiraId = issue.importedId
        this.field = getFields(issue, wikifyDescription, shouldIncludeField)
        this.comment = getComments(issue,
                wikifyDescription,
                useGlobalLinks,
                shouldIncludeField)
        this.tag = getTags(issue, shouldIncludeField)
    }
}
