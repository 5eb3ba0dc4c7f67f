/*
 * JAX-RS resource at /user/search that lists, reads, creates, updates and deletes the saved
 * searches owned by the logged-in user. Each endpoint first calls
 * IsLoggedInSecurityConstraint.check(), and the write endpoints then require a watch-folder
 * permission through assertHasPermission. getQueries limits every lookup to the caller's own saved
 * queries. assertNotExists uses it to keep names unique per user before a create or a rename.
 * Sharing groups are resolved by getShareGroup, which also enforces SHARE_WATCH_FOLDER whenever a
 * group name is given.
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

import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.provider.exception.BadRequestException
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTAlreadyExistsException
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdWatchFolder
import jetbrains.youtrack.rest.created
import jetbrains.youtrack.rest.deleted
import jetbrains.youtrack.rest.isRequired
import jetbrains.youtrack.rest.updated
import jetbrains.youtrack.rest.user.beans.SavedSearch

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.toXd

import org.springframework.stereotype.Component

import webr.framework.url.UrlUtil

@Component
@Path("/user/search")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class UserSearchResource() : Resource {
    @GET
    fun get(): List<SavedSearch> {
        IsLoggedInSecurityConstraint.check()
        // Sorting happens on the query before it is turned into SavedSearch beans, so the response
        // is ordered by name.
        return getQueries().sortedBy(XdSavedQuery::name).asIterable().map(::SavedSearch)
    }


    @GET
    @Path("/{savedQuery}")
    fun getSavedQuery(@PathParam(("savedQuery")) @Transformer(("searchName")) savedQuery: XdSavedQuery): SavedSearch {
        IsLoggedInSecurityConstraint.check()
        return SavedSearch(savedQuery)
    }


    @PUT
    @Path("/{savedQuery}")
    fun putSavedQuery(
            @PathParam(("savedQuery")) savedQuery: String,
            @QueryParam(("projectShortName")) projectShortName: String?,
            @QueryParam(("visibleForGroup")) visibleForGroup: String?,
            @QueryParam(("updatableByGroup")) updatableByGroup: String?,
            @QueryParam(("q")) q: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.CREATE_WATCH_FOLDER)
        // Uniqueness is checked only among the caller's own saved queries, and before "q" is
        // validated.
        assertNotExists(savedQuery)
        "query".isRequired(q)

        val request = userProfileService.getSearchRequest(xdLoggedInUser)
        // If the project is not found, the query is saved without the project prefix. Otherwise
        // the raw parameter is prepended: "ABC" with q "#open" gives "project: ABC #open".
        val project = projectShortName?.let { XdProject.findByKey(it) }
        val entity = request.save(savedQuery, "${if (project != null) "project: $projectShortName " else ""}$q")
        val savedSearch = entity.toXd<XdWatchFolder>()
        // Absent or empty group parameters make getShareGroup return null, and that null is passed
        // to shareWith and shareUpdateWith.
        savedSearch.shareWith(getShareGroup(visibleForGroupName, visibleForGroup))
        savedSearch.shareUpdateWith(getShareGroup(updatableByGroupName, updatableByGroup))
        return created(getUrl(savedQuery))
    }

    @POST
    @Path("/{savedQuery}")
    /**
     * Updates saved query name, query, or sharing settings.
     * If new sharing settings are not specified, then current settings don't get updated
     * To reset sharing settings, pass empty string
     */
    fun postSavedQuery(
            @Transformer("searchName")
            @PathParam(("savedQuery"))
            savedQuery: XdSavedQuery,
            @QueryParam(("newName"))
            newName: String?,
            @QueryParam(("visibleForGroup"))
            visibleForGroup: String?,
            @QueryParam(("updatableByGroup"))
            updatableByGroup: String?,
            @QueryParam(("q"))
            q: String?): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.UPDATE_WATCH_FOLDER)

        // "q" is required even when the call only renames or changes sharing, and the query is
        // overwritten on every call.
        if (q == null || q.isEmpty()) throw BadRequestException("Search request is empty.")
        savedQuery.query = q

        val oldName = savedQuery.name
        // A rename happens only for a non-empty name that differs from the current one. The new
        // name is checked against the caller's own queries.
        if (newName != null && newName.isNotEmpty() && newName != oldName) {
            assertNotExists(newName)
            savedQuery.name = newName
        }

        // A missing parameter leaves sharing untouched. An empty string reaches getShareGroup,
        // which returns null, and that null is passed to shareWith.
        if (visibleForGroup != null) {
            savedQuery.shareWith(getShareGroup(visibleForGroupName, visibleForGroup))
        }

        if (updatableByGroup != null) {
            savedQuery.shareUpdateWith(getShareGroup(updatableByGroupName, updatableByGroup))
        }

        // The returned URL uses the current name, which is the new one after a rename.
        return updated(getUrl(savedQuery.name), oldName, newName)
    }


    @DELETE
    @Path("/{savedQuery}")
    fun deleteSavedQuery(@PathParam(("savedQuery")) @Transformer(("searchName")) savedQuery: XdSavedQuery): Response {
        IsLoggedInSecurityConstraint.check()
        assertHasPermission(Permission.DELETE_WATCH_FOLDER)
        return deleted(savedQuery)
    }

    private fun assertNotExists(name: String) {
        // Only the caller's own saved queries are searched, so two users may each have a query
        // with the same name.
        if (getQueries().query(XdSavedQuery::name eq name).isNotEmpty) {
            throw RESTAlreadyExistsException("Search request", name)
        }
    }

    private fun getUrl(name: String): UrlUtil.Url {
        return UrlUtil.getRestPathUri("user", "search").addPathElements(name).addQueryParameters()
    }

    private fun getQueries(): XdQuery<XdSavedQuery> {
        // Wraps the logged-in user's own saved queries as an XdQuery, so callers can sort and
        // filter them as a query.
        return SavedQueryImpl.getOwn(loggedInUser).asQuery(XdSavedQuery)
    }

}
