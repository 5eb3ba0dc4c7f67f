/*
 * Backs the issue REST endpoints in four ways: it turns a query-language filter into a paged issue
 * query or a count, creates an issue from form parameters, links two issues by a link-prototype
 * role, and builds attachments from uploaded files or Base64 content. Issue creation checks
 * project and attachment permissions first, then fills predefined fields through
 * processFieldValue, which skips blank values and fields the user may not update. Both attachment
 * paths use getPermittedOptions, which turns a group name or comma-separated ids into the groups
 * and users an attachment is limited to.
 */
package jetbrains.youtrack.rest.issue

import java.net.URI
import java.net.URISyntaxException
import javax.ws.rs.core.Response
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.predefined.XdSuppliedField
import jetbrains.charisma.customfields.predefined.issueAffectedVersions
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.charisma.customfields.predefined.issueFixBuild
import jetbrains.charisma.customfields.predefined.issueFixVersions
import jetbrains.charisma.customfields.predefined.issuePriority
import jetbrains.charisma.customfields.predefined.issueState
import jetbrains.charisma.customfields.predefined.issueSubsystem
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.Base64Attach
import jetbrains.charisma.persistent.parser as charismaParser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.persistent.xdApplicationMetaData
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.RestUtil
import jetbrains.charisma.service.IssuePriorityService
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.ForbiddenException
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import jetbrains.youtrack.rest.assertExist
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.issue.beans.Base64String
import jetbrains.youtrack.rest.issue.beans.IssueAttachment
import jetbrains.youtrack.rest.issue.beans.LinkFieldValue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.drop
import kotlinx.dnq.query.ge
import kotlinx.dnq.query.query
import kotlinx.dnq.query.take
import kotlinx.dnq.util.findById
import org.apache.commons.fileupload.disk.DiskFileItem
import org.apache.commons.io.FilenameUtils
import webr.framework.url.UrlUtil

fun getFilteredIssues(folder: XdIssueFolder?,
                      filter: String?,
                      after: Int?,
                      max: Int?,
                      updatedAfter: Long?,
                      useImplicitSort: Boolean): XdQuery<XdIssue> {

    val me = xdLoggedInUser
    val context = Context()
    val parser = charismaParser
    // A folder, when given, becomes a one-element search scope, and a null filter is parsed as an
    // empty string.
    val parseResult = parser.parse(folder?.let { listOf(it.entity) }, filter ?: "", context)
    var result = requestBuilderFactory.newRequestBuilder(parseResult, context).me(me.entity).issues().asQuery(XdIssue)

    updatedAfter?.let {
        // The bound is inclusive: an issue updated exactly at updatedAfter is kept.
        result = result.query(XdIssue::updated ge it)
    }

    // Sorting runs when the caller asks for it or when the parsed query carries its own sort
    // clause.
    if (useImplicitSort || parseResultUtil.hasExplicitSort(parseResult, folder?.entity, false)) {
        result = parseResultUtil.sort(result.entityIterable, parseResult, context).asQuery(XdIssue)
    }
    // Permissions are applied before drop and take, so paging skips and counts only issues the
    // user can see.
    result = permissions.apply(me.entity, result.entityIterable).asQuery(XdIssue)

    // A null or negative offset means no skipping.
    if (after != null && after > -1) {
        result = result.drop(after)
    }

    // The page size defaults to 10 and is capped by the export limit; for example, max=500 with
    // maxExportItems=100 gives 100.
    val count = Math.min(max ?: 10, xdApplicationMetaData.maxExportItems)

    result = result.take(count)
    return result
}

/**
 * The counting variant passes the filter to the parser unchanged and uses the builder's secure()
 * step instead of permissions.apply. A null rough counts as rough, and sync=true selects the size
 * calls over the count calls.
 */
fun getFilteredCount(filter: String?, rough: Boolean?, sync: Boolean?): Int {
    val context = Context()
    val parseResult = charismaParser.parse(null, filter, context)

    val result = requestBuilderFactory.newRequestBuilder(parseResult, context).secure().issues()

    return if (sync == true) {
        if (rough != false) QueryOperations.roughSize(result) else QueryOperations.getSize(result)
    } else {
        if (rough != false) QueryOperations.roughCount(result) else QueryOperations.count(result)
    }
}

/**
 * Builds a case-insensitive membership test for the requested sections. A null or empty set
 * accepts every name; for example, {"Summary"} accepts "summary" and rejects "links".
 */
fun getShouldInclude(with: Set<String>?): (String) -> Boolean {
    if (with != null && with.isNotEmpty()) {
        val keys = with.map { it.toLowerCase() }.distinct()
        return { item -> item.toLowerCase() in keys }
    }
    return { true }
}

/**
 * Decides direction from the role: a role equal to the prototype's outward name makes issue the
 * source, and one equal to its inward name makes issue the target.
 */
fun linkIssues(issue: XdIssue, linkValue: LinkFieldValue) {
    val linkTo = XdIssue.findById(linkValue.value)
    assertExist("Target issue not found", linkTo, "target issue", true)
    linkTo!!

    val prototype = XdIssueLinkPrototype.find(linkValue.type)
    assertExist("Issue link prototype not found", prototype, "issue link prototype", true)

    val source: XdIssue
    val target: XdIssue
    when {
        // If both direction names are equal, this first branch wins and issue is the source.
        prototype!!.sourceToTarget == linkValue.role -> {
            source = issue
            target = linkTo
        }
        prototype.targetToSource == linkValue.role -> {
            source = linkTo
            target = issue
        }
        else -> throw BadRequestException("Link field role not found")
    }

    prototype.link(source, target)
}

fun createIssue(project: String,
                assignee: String?,
                summary: String,
                description: String?,
                markdown: Boolean?,
                priority: String?,
                type: String?,
                subsystem: String?,
                state: String?,
                affectsVersion: String?,
                fixedVersions: String?,
                attachments: Iterable<DiskFileItem>?,
                fixedInBuild: String?,
                permittedGroup: String?
): XdIssue {

    val p = XdProject.findByKey(project)
    // A missing project and a missing permission give the same Forbidden message, so the response
    // does not reveal whether the project exists.
    if (p == null || !xdLoggedInUser.hasPermissionInProject(Permission.CREATE_ISSUE, p)) {
        throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.CREATE_ISSUE) + ", or project [" + project + "] does not exist.")
    }

    // Attachment permission is checked only when files were sent, and before the issue is created.
    if (attachments != null && attachments.isNotEmpty() &&
        !xdLoggedInUser.hasPermissionInProject(Permission.CREATE_ATTACHMENT_ISSUE, p)) {
        throw ForbiddenException(RestUtil.createSecurityErrorMessage(Permission.CREATE_ATTACHMENT_ISSUE))
    }

    val issue = XdIssue.new(xdLoggedInUser, p) {
        this.summary = summary
        this.description = description
        // Markdown is on when the caller leaves it unspecified.
        usesMarkdown = markdown ?: true
    }

    // An unknown login yields an empty list, which is still passed to setValues.
    processFieldValue(issue, issueAssignee, assignee) { listOf(XdUser.findUser(it)).filterNotNull() }
    processFieldValue(issue, issuePriority, priority) { listOf(IssuePriorityService.parsePriorityValue(p.entity, it)) }
    // Type, subsystem and state carry no converter, so they are set from the raw string.
    processFieldValue(issue, issueType, type)
    processFieldValue(issue, issueSubsystem, subsystem)
    processFieldValue(issue, issueState, state)
    // Versions arrive comma-separated, and entries the project field rejects are dropped by
    // parseVersion.
    processFieldValue(issue, issueAffectedVersions, affectsVersion) { issueAffectedVersions.getProjectField(issue.project).parseVersion(affectsVersion) }
    processFieldValue(issue, issueFixVersions, fixedVersions) { issueFixVersions.getProjectField(issue.project).parseVersion(fixedVersions) }

    // A build string the field accepts is set on the issue. Otherwise, for a bundle field whose
    // bundle the user may update, the value is added to the bundle. A
    // ConstraintsValidationException from either call is swallowed so issue creation continues.
    fixedInBuild?.let {
        if (it.isNotEmpty()) {
            try {
                issueFixBuild.getProjectField(issue.project)?.let { pcf ->
                    if (pcf.canSetValueString(it)) pcf.setValueString(issue, it)
                    else if (pcf is XdBundleProjectCustomField && pcf.bundle.isAccessible(Operation.UPDATE)) pcf.addValue(it)
                }
            } catch (e: ConstraintsValidationException) {
                //it should be saved
            }
        }
    }

    attachments?.let {
        for (file in it) {
            issue.addAttachment(XdIssueAttachment.new(file))
        }
    }
    // The visibility group is looked up by name and added to the issue's permitted groups.
    permittedGroup?.let {
        issue.permittedGroup.add(getGroupByName(it))
    }
    return issue
}

/**
 * Does nothing when the value is null or blank after trimming, when the project lacks the field,
 * or when the user lacks update access to it. Otherwise it sets the string directly or the
 * converted values through the field prototype.
 */
private fun processFieldValue(
        issue: XdIssue,
        field: XdSuppliedField,
        value: String?,
        getValues: ((String) -> Iterable<Any>)? = null
) {
    value?.trim()?.takeIf { it.isNotEmpty() }?.let {
        field.getProjectField(issue.project)?.let { pcf ->
            if (pcf.isAccessibleInIssue(Operation.UPDATE, issue)) {
                if (getValues == null) {
                    pcf.setValueString(issue, value)
                } else {
                    pcf.prototype.setValues(issue, getValues(value))
                }
            }
        }
    }
}

/**
 * A null field or null input gives an empty list. Items are split on commas without trimming, and
 * those the field cannot accept are skipped; for example, "1.0,bogus" gives only the value for 1.0
 * if bogus is rejected.
 */
fun XdProjectCustomField?.parseVersion(versions: String?): List<Any> {
    if (this == null) return emptyList()
    if (versions == null) return emptyList()

    return versions.split(",").mapNotNull {
        if (this.canSetValueString(it)) {
            this.createValueFromString(it)
        } else {
            null
        }
    }
}

@Throws(RuntimeException::class)
fun responseOnAttachIssue(issueAttachment: XdIssueAttachment?): Response {
    val builder: Response.ResponseBuilder
    if (issueAttachment != null) {
        try {
            builder = Response.created(URI(UrlUtil.getPersistentFileUrl(issueAttachment.entity, null, null, false, false)))
            builder.entity(IssueAttachment(issueAttachment))
        } catch (e: URISyntaxException) {
            throw RuntimeException(e)
        }
    } else {
        builder = Response.noContent()
    }

    return builder.build()
}

/**
 * Returns null when the Base64 content cannot be turned into an attachment.
 */
fun XdIssue.attachmentFromBase64(obj: Base64String): XdIssueAttachment? {
    return Base64Attach.createFromString(obj.value)?.let { base64Attach ->
        return XdIssueAttachment.new(base64Attach)?.let { attachment ->
            if (!obj.name.isNullOrEmpty()) {
                // Use file extension as a fallback
                var extension = FilenameUtils.getExtension(attachment.mimeType!!.replace("/".toRegex(), "."))
                // The extension comes first from the MIME type, with the slash made a dot so that
                // "image/png" reads as "image.png" and yields "png". If that is empty, the
                // extension of the supplied name is used.
                if (extension.isNullOrEmpty()) {
                    extension = FilenameUtils.getExtension(obj.name)
                }

                val baseName = FilenameUtils.getBaseName(obj.name)
                // The base name is combined with the extension and made unique among this issue's
                // attachments.
                attachment.name = getUniqueAttachmentName(baseName, extension)
            }

            // Visibility limits are applied only when at least one of group, group ids or user ids
            // is given.
            val permittedOptions =
                    if (obj.group.isNullOrEmpty() && obj.userIds.isNullOrEmpty() && obj.groupIds.isNullOrEmpty())
                        null
                    else
                        getPermittedOptions(obj.group, obj.groupIds, obj.userIds, "group")
            if (permittedOptions != null) {
                attachment.permittedGroup.addAll(permittedOptions.first)
                attachment.permittedUser.addAll(permittedOptions.second)
            }
            // An explicit creation time overrides the default.
            obj.created?.let { attachment.created = it }
            return attachment
        }
    }
}

/**
 * Every file gets the same name, visibility and creation time, with names made unique per issue.
 * The last attachment is returned, or null when no files were given.
 */
fun XdIssue.attachFile(name: String?, files: Iterable<DiskFileItem>, group: String?, groupIds: String?, userIds: String?, created: Long?): XdIssueAttachment? {
    val attachments = files.map { file -> XdIssueAttachment.new(file) }
    attachments.forEach { attachment ->
        attachment.setupAttachmentProperties(this, name, group, groupIds, userIds, created)
        addAttachment(attachment)
    }
    return attachments.lastOrNull()
}

fun XdIssueAttachment.setupAttachmentProperties(issue: XdIssue, name: String?, group: String?, groupIds: String?, userIds: String?, created: Long?) {
    name?.takeIf(String::isNotEmpty)?.let {
        // The attachment's own extension wins, and the extension of the supplied name is the
        // fallback.
        val extension = if (!this.extension.isNullOrEmpty()) this.extension else FilenameUtils.getExtension(it)
        val baseName = FilenameUtils.getBaseName(it)
        val attachmentName = issue.getUniqueAttachmentName(baseName, extension)

        withName(attachmentName)
    }

    // Unlike the Base64 path, this always applies getPermittedOptions; with no inputs it adds
    // empty lists.
    val permittedOptions = getPermittedOptions(group, groupIds, userIds, "group")
    permittedGroup.addAll(permittedOptions.first)
    permittedUser.addAll(permittedOptions.second)

    created?.let { this.created = it }
}

/**
 * A named group takes precedence when it exists and is not the all-users group. An all-users group
 * falls through to the id lists.
 */
fun getPermittedOptions(groupName: String?, groupIds: String?, userIds: String?, groupParameterName: String): Pair<Iterable<XdUserGroup>, Iterable<XdUser>> {
    if (groupName != null && groupName.isNotEmpty()) {
        val group = XdUserGroup.find(groupName)
        groupParameterName.isRequired(group)
        if (group != null && !group.allUsersGroup) {
            return listOf(group) to emptyList()
        }
    }

    // Group and user ids are comma-separated and resolved one by one; an empty or null string
    // gives an empty list.
    val userGroups = groupIds?.takeIf { it.isNotEmpty() }?.split(',')?.map { XdUserGroup.findById(it) }
                     ?: emptyList()

    val users = userIds?.takeIf { it.isNotEmpty() }?.split(',')?.map { XdUser.findById(it) }
                ?: emptyList()


    // When no users are listed and every group is the all-users group (an empty group list also
    // qualifies), both lists come back empty, so the result adds no limit. For example, groupIds
    // naming only the all-users group gives two empty lists.
    return if (users.isEmpty() && userGroups.all { it.allUsersGroup }) {
        emptyList<XdUserGroup>() to emptyList<XdUser>()
    } else {
        userGroups to users
    }
}
