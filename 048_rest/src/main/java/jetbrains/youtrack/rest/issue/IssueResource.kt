/*
 * Serves issue data over a JAX-RS REST interface rooted at /issue, in XML or JSON. It covers reads
 * of issues, descriptions, comments, attachments, links, tags and watchers, filter-based counts
 * and searches, and writes that create, edit or delete issues, comments and attachments. Path
 * segments reach the methods already turned into persistent entities by named transformers such as
 * "xdIssueById", so each method works on XdIssue, XdIssueComment or XdIssueAttachment objects.
 * Every endpoint calls IsLoggedInSecurityConstraint.check(), and most then call checkAccess for
 * the specific operation before touching data. Search endpoints share getFilteredIssues,
 * getFilteredCount and getShouldInclude, and most writes end with a flush before the response is
 * built.
 */
package jetbrains.youtrack.rest.issue

import com.fasterxml.jackson.databind.util.JSONPObject
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.rest.IsNotGuestSecurityConstraint
import jetbrains.charisma.rest.TrackIdePlugin
import jetbrains.charisma.service.markupRenderFactory
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.charisma.smartui.watchFolder.IssueWatchers
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.command.bean.IntelliSense
import jetbrains.youtrack.rest.group.getGroupByName
import jetbrains.youtrack.rest.issue.beans.Base64String
import jetbrains.youtrack.rest.issue.beans.Comment
import jetbrains.youtrack.rest.issue.beans.CountRequest
import jetbrains.youtrack.rest.issue.beans.CountResponse
import jetbrains.youtrack.rest.issue.beans.HierarchyNode
import jetbrains.youtrack.rest.issue.beans.IntValue
import jetbrains.youtrack.rest.issue.beans.Issue
import jetbrains.youtrack.rest.issue.beans.IssueAttachment
import jetbrains.youtrack.rest.issue.beans.IssueAttachments
import jetbrains.youtrack.rest.issue.beans.IssueLink
import jetbrains.youtrack.rest.issue.beans.IssueList
import jetbrains.youtrack.rest.issue.beans.IssueOld
import jetbrains.youtrack.rest.issue.beans.IssueTag
import jetbrains.youtrack.rest.issue.beans.LinkFieldValue
import jetbrains.youtrack.rest.issue.beans.SearchResult
import jetbrains.youtrack.rest.issue.beans.SearchResultList
import jetbrains.youtrack.rest.issue.beans.WatchersList
import kotlinx.dnq.query.asIterable
import org.apache.commons.fileupload.disk.DiskFileItem
import org.springframework.stereotype.Component
import webr.framework.controller.BaseApplication
import webr.framework.url.UrlUtil

@Component
@Path("/issue")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
@TrackIdePlugin
class IssueResource : Resource {
    @Path("/{issue}")
    @GET
    public fun getIssue(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @QueryParam(value = "wikifyDescription") wikifyDescription: Boolean?,
        @QueryParam(value = "useGlobalLinks") useGlobalLinks: Boolean?,
        @QueryParam(value = "with") with: Set<String>?
    ): Issue {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Both nullable flags default to false, so a request with no query options gets the stored
        // description and useGlobalLinks off; the with set goes through getShouldInclude to choose
        // what Issue serialises.
        return Issue(issue, wikifyDescription ?: false, useGlobalLinks ?: false, getShouldInclude(with))
    }

    @Path("/{issue}/description")
    @GET
    public fun getIssueDescription(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?
    ): String? {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Only an explicit wikifyDescription=true renders; null and false both return the stored
        // text unchanged. The render uses this issue as context, expands stack traces, writes
        // absolute links, omits scripts and follows the issue's own markdown flag, so identical
        // text can render differently for two issues.
        if (wikifyDescription == true) {
            return markupRenderFactory.createBuilder().contextIssue(issue).expandStacktraces(true).absoluteLinks().noJs().markdown(issue.usesMarkdown).render(issue.description)
        } else {
            return issue.description
        }
    }

    @Path("/count")
    @GET
    @Produces("application/x-javascript;charset=UTF-8")
    public fun getCount(
        @QueryParam("filter") filter: String?,
        @QueryParam("callback") callback: String?,
        @QueryParam("rough") rough: Boolean?,
        @QueryParam("sync") sync: Boolean?
    ): JSONPObject {
        // JSONP variant of /count, picked when the client accepts application/x-javascript;
        // getCount1 serves the same path as XML or JSON.
        IsLoggedInSecurityConstraint.check()
        // A null or empty callback falls back to the name "callback": callback absent or "" gives
        // callback(...), while callback=f gives f(...). The count comes from getFilteredCount with
        // the same rough and sync flags as the XML/JSON variant.
        return JSONPObject(callback.takeIf { it.orEmpty().isNotEmpty() } ?: "callback", IntValue(getFilteredCount(filter, rough, sync)))
    }

    @Path("/count")
    @GET
    @Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    public fun getCount1(
        @QueryParam("filter") filter: String?,
        @QueryParam("rough") rough: Boolean?,
        @QueryParam("sync") sync: Boolean?
    ): IntValue {
        IsLoggedInSecurityConstraint.check()
        // Same count as getCount, wrapped in IntValue and serialised as XML or JSON instead of a
        // JSONP call.
        return IntValue(getFilteredCount(filter, rough, sync))
    }

    @Path("/counts")
    @POST
    public fun postCounts(
        @QueryParam("rough") rough: Boolean?,
        @QueryParam("sync") sync: Boolean?,
        countRequest: CountRequest
    ): CountResponse {
        IsLoggedInSecurityConstraint.check()
        // Capacity matches the number of queries and results are appended in query order, so
        // counts[i] answers query[i]; an empty query list yields an empty CountResponse. Each
        // query is counted separately with the shared rough and sync flags.
        val counts = ArrayList<Int>(countRequest.query.size)
        for (query in countRequest.query) {
            counts.add(getFilteredCount(query, rough, sync))
        }
        return CountResponse(counts)
    }

    @Path("/byid/{issue}")
    @GET
    public fun getByidIssue(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): IssueOld {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Returns the IssueOld representation, which takes no wikify, link or with options.
        return IssueOld(issue)
    }

    @Path("/byproject/{project}")
    @GET
    public fun getByProjectProject(
        @Transformer("xdProjectByIdForIssues") @PathParam(value = "project") project: XdProject,
        @QueryParam(value = "filter") filter: String?,
        @QueryParam(value = "after") after: Int?,
        @QueryParam(value = "max") max: Int?,
        @QueryParam(value = "updatedAfter") updatedAfter: Long?,
        @QueryParam("with") with: Set<String>?,
        @QueryParam(value = "wikifyDescription") wikifyDescription: Boolean?,
        @QueryParam(value = "useImplicitSort") useImplicitSort: Boolean?
    ): List<Issue> {
        IsLoggedInSecurityConstraint.check()
        // Unlike getIssue, useGlobalLinks is fixed to false for every issue here; implicit sort
        // defaults to false, and after, max and updatedAfter go to getFilteredIssues as passed.
        val result = getFilteredIssues(project, filter, after, max, updatedAfter, useImplicitSort ?: false)
        return result.asIterable().map { Issue(it, wikifyDescription ?: false, false, getShouldInclude(with)) }
    }

    @Path("/search")
    @GET
    public fun getSearch(
        @QueryParam(value = "filter") filter: String?,
        @QueryParam(value = "after") after: Int?,
        @QueryParam(value = "max") max: Int?,
        @QueryParam(value = "updatedAfter") updatedAfter: Long?,
        @QueryParam(value = "useImplicitSort") useImplicitSort: Boolean?
    ): IssueList {
        IsLoggedInSecurityConstraint.check()
        // Search without per-issue options: with is passed as null and wikifyDescription as false
        // to getIssuesForSearch.
        return getIssuesForSearch(filter, after, max, updatedAfter, null, useImplicitSort ?: false, false)
    }

    @GET
    public fun get(
        @QueryParam("filter") filter: List<String>?,
        @QueryParam("after") after: Int?,
        @QueryParam("max") max: Int?,
        @QueryParam("updatedAfter") updatedAfter: Long?,
        @QueryParam("with") with: Set<String>?,
        @QueryParam("hierarchy") hierarchy: Boolean?,
        @QueryParam("useImplicitSort") useImplicitSort: Boolean?,
        @QueryParam("wikifyDescription") wikifyDescription: Boolean?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Three result shapes depend on the input: a hierarchy tree, a single IssueList, or one
        // SearchResult per filter.
        if (hierarchy == true) {
            // In hierarchy mode only the first filter is used; the flat result of
            // getFilteredIssues becomes the entity source of the tree, and FilterData carries the
            // same filter text with the logged-in user.
            val filteredIssues = getFilteredIssues(null, filter?.firstOrNull(), after, max, updatedAfter, useImplicitSort ?: false)
            val node = IssueHierarchyNode.buildHierarchy(filteredIssues.entityIterable, FilterData(null, filter?.firstOrNull(), loggedInUser, 0), null)
            return Response.ok().entity(HierarchyNode(node, wikifyDescription ?: false, false, getShouldInclude(with))).build()
        }
        // Zero or one filter gives a plain IssueList; both a request with no filter and one with
        // filter=a land here, and no filter at all passes null on to the search.
        if ((filter?.size ?: 0) <= 1) {
            return Response.ok().entity(getIssuesForSearch(filter?.firstOrNull(), after, max, updatedAfter, with, useImplicitSort ?: false, wikifyDescription ?: false)).build()
        } else {
            // With two or more filters, such as filter=a&filter=b, each filter is searched on its
            // own with the same after, max and updatedAfter, giving a SearchResultList of two
            // entries in request order.
            val list = filter ?: emptyList<String>()
            val results = list.map { SearchResult(it, getFilteredIssues(null, it, after, max, updatedAfter, useImplicitSort ?: false), wikifyDescription ?: false, getShouldInclude(with)) }
            return Response.ok().entity(SearchResultList(results)).build()
        }
    }

    @Path("/intellisense")
    @GET
    public fun getIntellisense(
        @QueryParam("project") project: String?,
        @QueryParam("filter") filter: String?,
        @QueryParam("caret") caret: Int?,
        @QueryParam("optionsLimit") optionsLimit: Int?
    ): IntelliSense {
        // Defaults: a missing filter becomes empty text, the caret defaults to the end of the
        // filter (filter "state: Open" gives caret 11), and a missing limit or one below 1 becomes
        // 15, so optionsLimit=0 allows at most 15 options.
        val actualFilter = filter ?: ""
        val actualCaret = caret ?: actualFilter.length
        val actualLimit = if (optionsLimit != null && optionsLimit >= 1) optionsLimit else 15
        IsLoggedInSecurityConstraint.check()
        // A project id narrows suggestions to that folder; without one, or when findById gives
        // null, listOfNotNull yields an empty folder list.
        val folder = if (project != null) IssueFolderUtil.findById(project) else null
        // One Context is shared by suggest and getStyleRanges so both parse the query under the
        // same context; recent queries come from recentSearchesContainer for the logged-in user at
        // the same caret.
        val context = Context()
        val items = parser.suggest(listOfNotNull(folder), actualFilter, context, actualCaret, actualLimit)
        val recentSuggestions = recentSearchesContainer.suggestRecentQueries(loggedInUser, actualFilter, actualCaret)
        val ranges = parser.getStyleRanges(listOfNotNull(folder), actualFilter, context)
        return IntelliSense(items, recentSuggestions, ranges)
    }

    @Path("/{issue}/exists")
    @GET
    public fun getIssueExists(
        @Transformer("xdIssueById") @PathParam("issue") issue: XdIssue
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Success is signalled by the empty 200 alone; the issue argument is resolved by its
        // transformer and not otherwise used.
        return Response.ok().build()
    }

    @Path("/{issue}/attachment")
    @GET
    public fun getIssueAttachment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): IssueAttachments {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // READ on the issue is required first, and then only the attachments returned by
        // findAccessibleAttachments for READ are listed.
        return IssueAttachments(issue.findAccessibleAttachments(Operation.READ).asIterable())
    }

    @Path("/{issue}/attachment/{attachment}")
    @GET
    public fun getIssueAttachmentAttachment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @Transformer("attachmentById") @PathParam(value = "attachment") attachment: XdIssueAttachment
    ): IssueAttachment {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Two checks: READ on the issue, then READ on this attachment within that issue.
        issue.checkAccess(attachment, Operation.READ)
        return IssueAttachment(attachment)
    }

    @Path("/{issue}/comment")
    @GET
    public fun getIssueComment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @QueryParam(value = "wikifyDescription") wikifyDescription: Boolean?
    ): List<Comment> {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Only comments from findAccessibleComments are listed, each built with the shared wikify
        // flag.
        return issue.findAccessibleComments().asIterable().map { Comment(it, wikifyDescription ?: false) }
    }

    @Path("/{issue}/link")
    @GET
    public fun getIssueLink(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): List<IssueLink> {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Draft links are excluded and only accessible ones kept; the helper takes the raw entity,
        // not the XdIssue wrapper.
        val list = IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue.entity)
        return list.map { IssueLink(it) }
    }

    @Path("/{issue}/watcher")
    @GET
    public fun getIssueWatcher(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): WatchersList {
        IsLoggedInSecurityConstraint.check()
        // Listing watchers needs VIEW_WATCHERS rather than READ.
        issue.checkAccess(Operation.VIEW_WATCHERS)
        val watchers = IssueWatchers(issue.entity)
        // calculate() fills the watcher data and has to run before WatchersList reads it.
        watchers.calculate()
        return WatchersList(watchers)
    }

    @Path("/{issue}/link")
    @PUT
    @Consumes("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    public fun putIssueLink(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        linkValue: LinkFieldValue
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // The whole change is left to linkIssues, and success returns an empty 200.
        linkIssues(issue, linkValue)
        return Response.ok().build()
    }

    /**
     * Creates an issue from query parameters plus any uploaded files and returns it as IssueOld;
     * put below does the same creation but answers 201 Created with a Location header.
     */
    @POST
    public fun post(
        @QueryParam(value = "project") project: String,
        @QueryParam(value = "assignee") assignee: String?,
        @QueryParam(value = "summary") summary: String,
        @QueryParam(value = "description") description: String?,
        @QueryParam(value = "markdown") markdown: Boolean?,
        @QueryParam(value = "priority") priority: String?,
        @QueryParam(value = "type") type: String?,
        @QueryParam(value = "subsystem") subsystem: String?,
        @QueryParam(value = "state") state: String?,
        @QueryParam(value = "affectsVersion") affectsVersion: String?,
        @QueryParam(value = "fixedVersions") fixedVersions: String?,
        @QueryParam(value = "disableNotifications") disableNotifications: Boolean?,
        @QueryParam(value = "fixedInBuild") fixedInBuild: String?,
        @QueryParam(value = "permittedGroup") permittedGroup: String?
    ): IssueOld {
        IsLoggedInSecurityConstraint.check()
        // attachments is read at this moment from the current request's uploaded files.
        val issue = createIssue(project, assignee, summary, description, markdown,
            priority, type, subsystem, state,
            affectsVersion, fixedVersions, attachments, fixedInBuild, permittedGroup
        )
        // The silent marker surrounds only the flush, and the finally removes it even when flush
        // throws, so the marker never outlasts this request's flush.
        if (disableNotifications == true) {
            silentApplyEventMarker.add()
        }
        try {
            flush()
        } finally {
            if (disableNotifications == true) {
                silentApplyEventMarker.remove()
            }
        }
        return IssueOld(issue)
    }

    @PUT
    public fun put(
        @QueryParam(value = "project") project: String,
        @QueryParam(value = "assignee") assignee: String?,
        @QueryParam(value = "summary") summary: String,
        @QueryParam(value = "description") description: String?,
        @QueryParam(value = "markdown") markdown: Boolean?,
        @QueryParam(value = "priority") priority: String?,
        @QueryParam(value = "type") type: String?,
        @QueryParam(value = "subsystem") subsystem: String?,
        @QueryParam(value = "state") state: String?,
        @QueryParam(value = "affectsVersion") affectsVersion: String?,
        @QueryParam(value = "fixedVersions") fixedVersions: String?,
        @QueryParam(value = "disableNotifications") disableNotifications: Boolean?,
        @QueryParam(value = "fixedInBuild") fixedInBuild: String?,
        @QueryParam(value = "permittedGroup") permittedGroup: String?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        val issue = createIssue(project, assignee, summary, description, markdown,
            priority, type, subsystem, state,
            affectsVersion, fixedVersions, attachments, fixedInBuild, permittedGroup
        )
        if (disableNotifications == true) {
            silentApplyEventMarker.add()
        }
        try {
            flush()
        } finally {
            if (disableNotifications == true) {
                silentApplyEventMarker.remove()
            }
        }
        // The Location points at the REST path issue/<idReadable>, such as issue/ABC-12, and is
        // built only after the flush has succeeded.
        return Response.created(UrlUtil.getRestPathUri("issue").addPathElements(issue.idReadable).addQueryParameters().toURI()).build()
    }

    /**
     * Recomputed on every access: inside a request it yields that request's uploaded file items,
     * and with no current request it is null, which createIssue receives as is.
     */
    private val attachments: Iterable<DiskFileItem>?
      get() {
        return (if (BaseApplication.getRequest() != null)
            FileUploadRequestProcessor.getFileItems() else
            null)
      }

    @Path("/{issue}")
    @POST
    public fun postIssue(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @QueryParam(value = "summary") summary: String?,
        @QueryParam(value = "description") description: String?,
        @QueryParam(value = "markdown") markdown: Boolean?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Needs UPDATE; an empty or missing summary is rejected before any field is written, so
        // that request leaves the issue unchanged.
        issue.checkAccess(Operation.UPDATE)
        if (summary == null || summary.length == 0) {
            throw ConstraintsValidationException(UserConstraintValidationException("Summary can't be empty"))
        }
        issue.summary = summary
        // description and markdown are optional: null keeps the current value, so a request with
        // only summary=X changes only the summary.
        if (description != null) {
            issue.description = description
        }
        if (markdown != null) {
            issue.usesMarkdown = markdown
        }
        flush()
        // The reply has no body; its content type is declared as UTF-8 plain text.
        return Response.ok().type(MediaType.TEXT_PLAIN_TYPE.toString() + ";charset=UTF-8").build()
    }

    @Path("/{issue}/base64img")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public fun postIssueBase64img(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @QueryParam(value = "authorLogin") authorLogin: String?,
        data: Base64String
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // canCreateAttachment gets the author login and no creation time, unlike the multipart
        // upload below.
        issue.canCreateAttachment(authorLogin, null)
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis())
        // A non-empty authorLogin names the author, and a login that finds no user ends the
        // request with a NullPointerException; otherwise the logged-in user is the author.
        val author = if (!authorLogin.isNullOrEmpty()) XdUser.findUser(authorLogin!!) ?: throw NullPointerException() else xdLoggedInUser
        val principalManager = jetbrains.charisma.main.principalManager
        var attachment: XdIssueAttachment? = null
        try {
            // The author becomes the temporary server principal while the attachment is decoded
            // and added, and the finally always unsets it, even if decoding or flush fails.
            principalManager.setTemporaryServerPrincipal(author.entity)
            attachment = issue.attachmentFromBase64(data)
            // attachmentFromBase64 may return null; then nothing is added or flushed and
            // responseOnAttachIssue receives null.
            if (attachment != null) {
                issue.addAttachment(attachment)
                flush()
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
        return responseOnAttachIssue(attachment)
    }

    @Path("/{issue}/attachment")
    @POST
    public fun postIssueAttachment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @QueryParam(value = "group") group: String?,
        @QueryParam(value = "groupIds") groupIds: String?,
        @QueryParam(value = "userIds") userIds: String?,
        @QueryParam(value = "name") name: String?,
        @QueryParam(value = "authorLogin") authorLogin: String?,
        @QueryParam(value = "created") created: Long?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.canCreateAttachment(authorLogin, created)
        BaseApplication.setStartRequestProcessingTime(System.currentTimeMillis())
        // Here an unknown login gives null, which leads to a BadRequestException naming the login.
        val user = if (!authorLogin.isNullOrEmpty()) XdUser.findUser(authorLogin!!) else xdLoggedInUser
        if (user != null) {
            val principalManager = jetbrains.charisma.main.principalManager
            var attachment: XdIssueAttachment? = null
            try {
                // The principal is swapped only around reading the files, attachFile and flush,
                // and is restored in the finally whatever happens.
                principalManager.setTemporaryServerPrincipal(user.entity)
                val fileItems = FileUploadRequestProcessor.getFileItems()
                // name, group, groupIds, userIds and created pass straight through to attachFile
                // together with the uploaded files.
                attachment = issue.attachFile(name, fileItems, group, groupIds, userIds, created)
                flush()
            } finally {
                principalManager.unsetTemporaryServerPrincipal()
            }
            return responseOnAttachIssue(attachment)
        } else {
            // For authorLogin=bob the message reads "No user can be found by login [bob]".
            throw BadRequestException("No user can be found by login [" + authorLogin + ']')
        }
    }

    @Path("/{issue}/comment/{comment}")
    @DELETE
    public fun deleteIssueCommentComment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @Transformer("commentById") @PathParam(value = "comment") comment: XdIssueComment,
        @QueryParam(value = "permanently") permanently: Boolean
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // Guests are refused on top of the login check, and DELETE on the comment is needed in
        // both branches.
        IsNotGuestSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        comment.checkAccess(Operation.DELETE)
        // permanently is a non-null Boolean, so an absent parameter arrives as false; false calls
        // deleteTemporarily, while true also demands DELETE_NOT_OWN before delete().
        if (!permanently) {
            comment.deleteTemporarily()
        } else {
            comment.checkAccess(Operation.DELETE_NOT_OWN)
            comment.delete()
        }
        return Response.ok().build()
    }

    @Path("/{issue}/attachment/{attachment}")
    @DELETE
    public fun deleteIssueAttachmentAttachment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @Transformer("attachmentById") @PathParam(value = "attachment") attachment: XdIssueAttachment
    ): Response {
        IsLoggedInSecurityConstraint.check()
        IsNotGuestSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // DELETE is checked on this attachment through the issue before removeAttachment.
        issue.checkAccess(attachment, Operation.DELETE)
        issue.removeAttachment(attachment)
        return Response.ok().build()
    }

    @Path("/{issue}/comment/{comment}")
    @PUT
    public fun putIssueCommentComment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @Transformer("commentById") @PathParam(value = "comment") comment: XdIssueComment,
        newComment: Comment?
    ): Response {
        IsLoggedInSecurityConstraint.check()
        // READ and UPDATE checks run before the body check, so a request lacking access fails on
        // access before a missing body is reported.
        issue.checkAccess(Operation.READ)
        comment.checkAccess(Operation.READ)
        comment.checkAccess(Operation.UPDATE)
        if (newComment == null) {
            throw BadRequestException("Comment content is missing")
        }
        // A null text keeps the existing text; a permittedGroup name adds that group to the
        // comment's permitted groups without removing others.
        if (newComment.text != null) {
            comment.text = newComment.text
        }
        newComment.permittedGroup?.let {
          comment.permittedGroup.add(getGroupByName(it))
        }
        // Changes are flushed through the current transient session from DnqUtils rather than the
        // flush() helper used elsewhere.
        DnqUtils.getCurrentTransientSession().flush()
        return Response.ok().build()
    }

    @Path("/{issue}/comment/{comment}")
    @GET
    public fun getIssueCommentComment(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue,
        @Transformer("commentById") @PathParam(value = "comment") comment: XdIssueComment,
        @QueryParam(value = "wikifyDescription") wikifyDescription: Boolean?
    ): Comment {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // READ is required on both the issue and the comment.
        comment.checkAccess(Operation.READ)
        return Comment(comment, wikifyDescription ?: false)
    }

    @Path("/{issue}")
    @DELETE
    public fun deleteIssue(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.DELETE)
        // Needs DELETE; the issue is marked by setting isDeleted to true, and the response is an
        // empty 200.
        issue.isDeleted = true
        return Response.ok().build()
    }

    @Path("/{issue}/tags")
    @GET
    public fun getIssueTags(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): List<IssueTag> {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Tags come from findTags after READ on the issue, one IssueTag each.
        return issue.findTags().asIterable().map { IssueTag(it) }
    }

    @Path("/{issue}/descriptionWithRemovedMarkup")
    @GET
    public fun getIssueDescriptionWithRemovedMarkup(
        @Transformer("xdIssueById") @PathParam(value = "issue") issue: XdIssue
    ): String {
        IsLoggedInSecurityConstraint.check()
        issue.checkAccess(Operation.READ)
        // Markup is stripped according to the issue's markdown flag, giving plain text, whereas
        // the description endpoint renders it.
        return markupRenderFactory.createBuilder().markdown(issue.usesMarkdown).removeMarkup(issue.description)
    }

    /**
     * Shared by getSearch and get: fetches through getFilteredIssues with no project, then wraps
     * the result in IssueList with the wikify flag and the include set from getShouldInclude.
     */
    private fun getIssuesForSearch(filter: String?, after: Int?, max: Int?, updatedAfter: Long?, with: Set<String>?, useImplicitSort: Boolean, wikifyDescription: Boolean): IssueList {
        val result = getFilteredIssues(null, filter, after, max, updatedAfter, useImplicitSort)
        return IssueList(result.asIterable(), wikifyDescription, getShouldInclude(with))
    }
}
