/*
 * Serves the current user's issue tags over REST under /user/tag: list, fetch one, create,
 * partially update and delete, each turning XdIssueTag entities into Tag beans for XML or JSON
 * output. Every handler first runs the logged-in check, and each write then asserts a permission,
 * so an unauthenticated call fails before any lookup or change. A name clash is caught by
 * assertNotExist before a tag is created or renamed. getUrl builds the location returned by the
 * created and updated responses, and the class-level @Transactional annotation covers each
 * request.
 */
package jetbrains.youtrack.rest.user

import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.Response

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.service.watchFolderService
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.watchFolder.RuleType
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.user.beans.Tag

import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil
import webr.framework.url.UrlUtil.Url

@Component
@Path("/user/tag")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class UserTagResource : Resource {

    @GET
    fun get(): List<Tag> {
        IsLoggedInSecurityConstraint.check()
        // Each tag the watch-folder service finds for the current user is wrapped in a Tag bean,
        // so no tags yields an empty list.
        return watchFolderService.findTags(xdLoggedInUser).asIterable().map { Tag(it) }
    }

    @GET
    @Path("/{tag}")
    fun getTag(@Transformer("tagName") @PathParam("tag") tag: XdIssueTag): Tag {
        IsLoggedInSecurityConstraint.check()
        return Tag(tag)
    }

    @PUT
    @Path("/{tagName}")
    fun putTagName(@PathParam("tagName") tagName: String,
                   @QueryParam("visibleForGroup") visibleForGroup: String?,
                   @QueryParam("updatableByGroup") updatableByGroup: String?,
                   @QueryParam("untagOnResolve") untagOnResolve: Boolean?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.CREATE_WATCH_FOLDER)
        // The duplicate check runs before findOrCreate, so an existing name ends in
        // RESTAlreadyExistsException instead of quietly reusing that tag.
        assertNotExist(tagName)

        val tag = XdIssueTag.findOrCreate(xdLoggedInUser, tagName)!!
        tag.shareWith(getShareGroup("visibleForGroup", visibleForGroup))
        tag.shareUpdateWith(getShareGroup("updatableByGroup", updatableByGroup))
        // A missing untagOnResolve parameter counts as false here, while in postTag a missing
        // value leaves the setting unchanged.
        tag.setWatched(xdLoggedInUser, RuleType.UNTAG_ON_RESOLVE, untagOnResolve ?: false)

        return created(getUrl(tagName))
    }

    @POST
    @Path("/{tag}")
    fun postTag(@Transformer("tagName") @PathParam("tag") tag: XdIssueTag,
                @QueryParam("newName") newName: String?,
                @QueryParam("visibleForGroup") visibleForGroup: String?,
                @QueryParam("updatableByGroup") updatableByGroup: String?,
                @QueryParam("untagOnResolve") untagOnResolve: Boolean?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.UPDATE_WATCH_FOLDER)

        val oldName = tag.name
        // A null or empty newName keeps the current name. Skipping the check when newName equals
        // oldName stops assertNotExist from finding this same tag and rejecting a rename that
        // changes nothing.
        if (!newName.isNullOrEmpty() && newName != oldName) {
            assertNotExist(newName)
            tag.name = newName
        }
        // Each remaining parameter is applied only when present, so a POST carrying only newName
        // leaves sharing and the untag rule as they were.
        if (visibleForGroup != null) {
            tag.shareWith(getShareGroup("visibleForGroup", visibleForGroup))
        }
        if (updatableByGroup != null) {
            tag.shareUpdateWith(getShareGroup("updatableByGroup", updatableByGroup))
        }
        if (untagOnResolve != null) {
            // The rule is written for the tag's owner, the same user the Tag bean reads it for,
            // who is not necessarily the caller.
            tag.setWatched(tag.owner, RuleType.UNTAG_ON_RESOLVE, untagOnResolve)
        }

        // The location uses tag.name after any rename, while oldName and newName are passed on as
        // received, so newName may be null.
        return updated(getUrl(tag.name), oldName, newName)
    }

    @DELETE
    @Path("/{tag}")
    fun deleteTag(@Transformer("tagName") @PathParam("tag") tag: XdIssueTag): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.DELETE_WATCH_FOLDER)
        return deleted(tag)
    }

    private fun assertNotExist(tagName: String) {
        // The lookup is scoped to the logged-in user, so a tag with the same name belonging to
        // another user does not count as a clash.
        if (XdIssueTag.find(xdLoggedInUser, tagName) != null) {
            throw RESTAlreadyExistsException("Tag", tagName)
        }
    }

    /**
     * name!! throws NullPointerException if a null name is passed.
     */
    private fun getUrl(name: String?): Url = UrlUtil.getRestPathUri("user", "tag").addPathElements(name!!).addQueryParameters()
}
