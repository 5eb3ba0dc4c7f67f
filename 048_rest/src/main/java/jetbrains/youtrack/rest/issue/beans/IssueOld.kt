/*
 * Builds a JAXB XML snapshot of an issue as an "issue" element. Scalar issue data and predefined
 * custom fields become attributes, while the remaining readable custom fields, attachments and
 * links become child elements. The secondary constructor fills every property from an XdIssue in
 * one pass. Its private helpers look up each predefined field through the issue's project and
 * render it with that field's value renderer at BASIC detail. The no-arg constructor, which JAXB
 * needs, leaves the lateinit properties unset.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.predefined.XdSuppliedField
import jetbrains.charisma.customfields.predefined.issueAffectedVersions
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issueFixBuild
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.predefined.issueSubsystem
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.main.isEmpty
import jetbrains.mps.internal.collections.runtime.ListSequence
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.firstOrNull

/**
 * FIELD access makes JAXB bind the backing fields directly, so the XML names come from the
 * annotations on each property.
 */
@XmlRootElement(name = "issue")
@XmlType(name = "IssueOld")
@XmlAccessorType(XmlAccessType.FIELD)
public class IssueOld() {
	@XmlAttribute(name = "priority")
	public var priority: String? = null
	@XmlAttribute(name = "type")
	public var type: String? = null
	@XmlAttribute(name = "state")
	public var state: String? = null
	@XmlAttribute(name = "subsystem")
	public var subsystem: String? = null
	@XmlAttribute(name = "affectsVersion")
	public var affectsVersion: String? = null
	/**
	 * Like the other lateinit properties, reading this before it is assigned throws, which can
	 * happen on an instance made by the no-arg constructor.
	 */
	@XmlAttribute(name = "id")
	public lateinit var id: String
	@XmlAttribute(name = "fixedVersion")
	public var fixedVersion: String? = null
	@XmlAttribute(name = "projectShortName")
	public lateinit var projectShortName: String
	@XmlAttribute(name = "assigneeName")
	public var assigneeName: String? = null
	@XmlAttribute(name = "reporterName")
	public lateinit var reporterName: String
	@XmlAttribute(name = "updaterName")
	public lateinit var updaterName: String
	@XmlAttribute(name = "fixedInBuild")
	public var fixedInBuild: String? = null
	@XmlAttribute(name = "commentsCount")
	public var commentsCount: Long = 0
	@XmlAttribute(name = "numberInProject")
	public var numberInProject: Long = 0
	@XmlAttribute(name = "summary")
	public lateinit var summary: String
	@XmlAttribute(name = "description")
	public var description: String? = null
	@XmlAttribute(name = "created")
	public var created: Long = 0
	@XmlAttribute(name = "updated")
	public var updated: Long = 0
	@XmlAttribute(name = "historyUpdated")
	public var historyUpdated: Long = 0
	/**
	 * Stays null when the issue has no resolved time, so JAXB leaves the attribute out.
	 */
	@XmlAttribute(name = "resolved")
	public var resolved: Long? = null
	@XmlAttribute(name = "jiraId")
	public var jiraId: String? = null
	@XmlAttribute(name = "votes")
	public var votes: Int = 0
	@XmlAttribute(name = "permittedGroup")
	public var permittedGroup: String? = null
	/**
	 * Holds only the custom fields not covered by the predefined attributes above.
	 */
	@XmlElement(name = "field")
	public lateinit var field: List<CustomFieldValue>
	/**
	 * Each attachment is written as a "fileUrl" element inside a single "attachments" wrapper;
	 * "links" works the same way for "issueLink".
	 */
	@XmlElementWrapper(name = "attachments")
	@XmlElement(name = "fileUrl")
	public lateinit var fileUrl: List<IssueAttachment>
	@XmlElementWrapper(name = "links")
	@XmlElement(name = "issueLink")
	public lateinit var issueLink: List<IssueLink>

	/**
	 * Returns null when the project has no priority field. An XdField value is written as its
	 * ordinal, so a value with ordinal 2 yields "2"; any other value is rendered.
	 */
	private fun getPriority(issue: XdIssue): String? {
		return issuePriority.getProjectField(issue.project)?.let {
			val value = it.prototype.getValue(issue)
			if (value is XdField) value.ordinal.toString() else getValuePresentation(it, issue)
		}
	}

	/**
	 * Reads the raw value through the prototype's type from the issue and prototype entities, then
	 * renders it at BASIC level.
	 */
	private fun getValuePresentation(field: XdProjectCustomField, issue: XdIssue): String =
			field.valueRenderer.renderValue(field.prototype.type.getValue(issue.entity, field.prototype.entity), DetalizationLevel.BASIC)

	private fun getType(issue: XdIssue): String? = getFieldValue(issueType, issue)

	/**
	 * Returns null when the project lacks the field; the return inside let exits the function with
	 * the rendered value.
	 */
	private fun getFieldValue(suppliedField: XdSuppliedField, issue: XdIssue): String? {
		return suppliedField.getProjectField(issue.project)?.let {
			return getValuePresentation(it, issue);
		}
	}

	/**
	 * Unlike getFieldValue, this also gives null when the field exists but holds no values, so an
	 * empty version, build or assignee field is omitted rather than rendered.
	 */
	private fun getNotEmptyValue(suppliedField: XdSuppliedField, issue: XdIssue): String? {
		return suppliedField.getProjectField(issue.project)?.let { projectField ->
			if (isEmpty(projectField.prototype.getValues(issue))) null else getValuePresentation(projectField, issue);
		}
	}

	private fun getField(issue: XdIssue): List<CustomFieldValue> {
		// Collects the prototypes of the eight predefined fields; distinct drops repeats if two
		// map to the same prototype.
		val predefinedPrototypes = setOf(
				issueType, issuePriority, issueState, issueSubsystem, issueAffectedVersions, issueFixVersions, issueFixBuild, issueAssignee
		).map { it.xdPrototype }.distinct()
		// Keeps project fields readable on this issue and removes the predefined ones, which are
		// already written as attributes.
		val fields = issue.project.fields.asIterable().filter({ it.isAccessibleInIssue(Operation.READ, issue) }).
				filter { !predefinedPrototypes.contains(it.prototype) }

		return fields.map { CustomFieldValue(issue, it) }
	}

	private fun getFileUrl(issue: XdIssue): List<IssueAttachment> = issue.findAccessibleAttachments().asIterable().map { IssueAttachment(it) }

	private fun getIssueLink(issue: XdIssue): List<IssueLink> {
		val links = IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue.entity)
		return links.map { IssueLink(it) }
	}

	public constructor(issue: XdIssue) : this() {
		priority = getPriority(issue)
		type = getType(issue)
		state = getFieldValue(issueState, issue)
		subsystem = getFieldValue(issueSubsystem, issue)
		affectsVersion = getNotEmptyValue(issueAffectedVersions, issue)
		id = issue.idReadable
		fixedVersion = getNotEmptyValue(issueFixVersions, issue);
		projectShortName = issue.project.shortName
		assigneeName = getNotEmptyValue(issueAssignee, issue)
		reporterName = issue.reporter.login
		updaterName = issue.updatedBy.login
		// An absent or empty fix build becomes the literal "Next build", so this attribute is
		// never null.
		fixedInBuild = getNotEmptyValue(issueFixBuild, issue) ?: "Next build"
		commentsCount = issue.getCommentsCount()
		numberInProject = issue.numberInProject
		// A null summary becomes an empty string, so the lateinit is always assigned.
		summary = issue.summary.orEmpty()
		description = issue.description
		created = issue.created
		updated = issue.updated
		// Carries the same value as updated.
		historyUpdated = issue.updated
		resolved = if (issue.resolved == null) null else issue.resolved
		jiraId = issue.importedId
		votes = issue.votes
		// Only the first permitted group's name is used, or null when there is none.
		permittedGroup = issue.permittedGroup.firstOrNull()?.name
		// Each list is copied into a fresh ArrayList before being stored.
		field = ListSequence.fromListWithValues(ArrayList<CustomFieldValue>(), getField(issue))
		fileUrl = ListSequence.fromListWithValues(ArrayList<IssueAttachment>(), getFileUrl(issue))
		issueLink = ListSequence.fromListWithValues(ArrayList<IssueLink>(), getIssueLink(issue))
	}
}
