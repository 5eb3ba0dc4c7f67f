/*
 * REST endpoints under /comment that attach uploaded files or a base64 image to an issue comment,
 * falling back to the logged-in user's draft comment for the issue when no comment resolves from
 * the path. Both methods follow the same order: require a logged-in user, check that attachments
 * may be created on the issue, pick the target comment, create and add the attachments, flush, and
 * build the response from an attachment.
 */
package jetbrains.youtrack.rest.comment

import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.mps.webr.runtime.requestProcessor.FileUploadRequestProcessor
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.persistent.XdBaseIssueComment
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.rest.issue.canCreateAttachment
import jetbrains.youtrack.rest.issue.attachmentFromBase64
import jetbrains.youtrack.rest.issue.responseOnAttachIssue
import jetbrains.youtrack.rest.issue.setupAttachmentProperties
import jetbrains.youtrack.rest.issue.beans.Base64String

import org.springframework.stereotype.Component

@Path("/comment")
@Component
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class CommentResource : Resource {

    /**
     * Multipart upload endpoint. Every uploaded file becomes its own attachment with the same
     * name, group, groupIds and userIds, and all of them go onto one comment. With three files,
     * three attachments are added, but the response describes only the third.
     */
    @Path("/{issue}/{commentDraft}/attachment") @POST
    fun postIssueCommentDraftAttachment (
         @Transformer("xdIssueById") @PathParam("issue") issue : XdIssue,
         @Transformer("commentOrDraftById") @PathParam("commentDraft") commentDraft : XdBaseIssueComment?,
         @QueryParam("group") group : String?,
         @QueryParam("groupIds") groupIds : String?,
         @QueryParam("userIds") userIds : String?,
         @QueryParam("name") name : String?
    ): Response {
        IsLoggedInSecurityConstraint.check();

        issue.canCreateAttachment(null, null)
        var issueAttachment: XdIssueAttachment?
        if(FileUploadRequestProcessor.getFileItems().isNotEmpty()) {
            issueAttachment = null
            // The draft is looked up or created only here, after files are known to exist.
            val comment = commentDraft ?: xdLoggedInUser.getOrCreateDraftComment(issue)
            for(item in  FileUploadRequestProcessor.getFileItems()) {
                issueAttachment = XdIssueAttachment.new(item);
                issueAttachment.setupAttachmentProperties(issue, name, group, groupIds, userIds, null);
                comment.addAttachment(issueAttachment);
            }
            flush()
            return responseOnAttachIssue(issueAttachment)
        }
        return Response.noContent().build()
    }

    /**
     * JSON variant that decodes one base64 image into an attachment. If attachmentFromBase64
     * returns null, nothing is added, yet flush still runs and responseOnAttachIssue receives
     * null.
     */
    @Path("/{issue}/{commentDraft}/base64img") @POST
    @Consumes("application/json")
    fun postIssueCommentDraftBase64img (
            @Transformer("xdIssueById") @PathParam("issue") issue: XdIssue,
            @Transformer("commentOrDraftById") @PathParam("commentDraft") commentDraft : XdBaseIssueComment?,
            data: Base64String
    ): Response {
        IsLoggedInSecurityConstraint.check()
        issue.canCreateAttachment(null, null)
        // This is resolved before decoding, so a draft may be fetched or created even when the
        // image yields no attachment.
        val comment = commentDraft ?: xdLoggedInUser.getOrCreateDraftComment(issue)
        val issueAttachment = issue.attachmentFromBase64(data)
        issueAttachment?.let {
            comment.addAttachment(it)
        }
        flush()
        return responseOnAttachIssue(issueAttachment)
    }
}
