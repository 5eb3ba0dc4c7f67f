/*
 * Serves duplicate-user detection over REST: a client lists the reliability levels, starts a
 * search at one level, then reads, edits, merges or cancels that search by its id. Every endpoint
 * except the reliability list goes through withFinder, which answers 501 when the optional finder
 * bean is null and otherwise runs the work inside daoAction. Endpoints that change a search go
 * through withSearchResult, which loads the search by id, applies the change and returns the
 * updated result as JSON. Lookups that may yield null pass through checkExists before use.
 */
package jetbrains.jetpass.rest.duplicate.user

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response

import jetbrains.jetpass.dao.duplicate.user.DuplicateUserFinder
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserSearchResult
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.oauth2.rest.security.OAuth
import jetbrains.jetpass.rest.api.resource.daoAction
import jetbrains.jetpass.rest.api.serialization.impl.asJSON
import jetbrains.jetpass.rest.common.checkExists
import jetbrains.jetpass.rest.dto.DuplicateUserClusterJSON
import jetbrains.jetpass.rest.dto.DuplicateUserMergeRequestJSON
import jetbrains.jetpass.rest.dto.DuplicateUserReliablityJSON
import jetbrains.jetpass.rest.dto.DuplicateUserSearchResultJSON
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.RequestFieldQuery

@Path("/duplicates/users")
@Produces("application/json;charset=UTF-8")
@OAuth
class DuplicatesUsersResource {

    /**
     * Nullable with required = false; withFinder turns a null here into a 501 response.
     */
    private val duplicateUserFinder: DuplicateUserFinder? by SpringUtils.bean(required = false)

    private fun getFieldQuery(request: HttpServletRequest): FieldQuery {
        // Built fresh from each request, so every JSON response from this resource is shaped by
        // the same field query.
        return RequestFieldQuery(request, -1, setOf("clusters"))
    }


    @GET
    @Path("/reliabilities")
    fun getReliabilities(
        @Context request: HttpServletRequest
    ): List<DuplicateUserReliablityJSON> {
        // Needs no finder, so this endpoint still answers when the search endpoints return 501;
        // one JSON entry per Reliability constant, in declaration order.
        return Reliability.values().map {
            it.asJSON(getFieldQuery(request))
        }
    }

    @POST
    @Path("/search")
    fun postSearch(
        requestBody: DuplicateUserReliablityJSON,
        @Context request: HttpServletRequest
    ): DuplicateUserSearchResultJSON = withFinder { finder ->
        val fieldQuery = getFieldQuery(request)
        // A null id, or a null from Reliability.get, ends the chain with null before find is
        // called, so checkExists gets null exactly as it would for a search it cannot find.
        requestBody.id?.let { Reliability.get(it) }?.let { finder.find(it, fieldQuery.query) }.checkExists()
            .asJSON(fieldQuery)
    }

    @GET
    @Path("/search/{id}")
    fun getSearchId(
        @PathParam("id") id: String,
        @Context request: HttpServletRequest
    ): DuplicateUserSearchResultJSON = withFinder { finder ->
        finder[id].checkExists()
            .asJSON(getFieldQuery(request))
    }

    @DELETE
    @Path("/search/{id}")
    fun deleteSearchId(
        @PathParam("id") id: String,
        @Context request: HttpServletRequest
    ): Response {
        withFinder { finder ->
            finder[id].checkExists()
            // Existence is checked first so that an unknown id fails in checkExists and cancel
            // only receives ids the finder returns a result for; the reply is an empty 200.
            finder.cancel(id)
        }
        return Response.ok().build()
    }

    @POST
    @Path("/search/{id}/merge")
    fun postSearchIdMerge(
        @PathParam("id") id: String,
        mergeRequest: DuplicateUserMergeRequestJSON,
        @Context request: HttpServletRequest
    ) = withSearchResult(request, id) { searchResult ->
        if (mergeRequest.isAll == true) {
            searchResult.mergeAll()
        } else {
            searchResult.merge((mergeRequest.clusters ?: emptyList()).fromJSON())
        }
    }

    /**
     * Makes the same remove call as the clusters DELETE endpoint below; the two differ only in the
     * boolean flag.
     */
    @DELETE
    @Path("/search/{id}/users/{userId}")
    fun deleteSearchIdUsersUserId(
        @PathParam("id") id: String,
        @PathParam("userId") userId: String,
        @Context request: HttpServletRequest
    ) = withSearchResult(request, id) { searchResult ->
        searchResult.remove(userId, false)
    }

    @POST
    @Path("/search/{id}/clusters/{userId}")
    fun postSearchIdClustersUserId(
        @PathParam("id") id: String,
        @PathParam("userId") userId: String,
        cluster: DuplicateUserClusterJSON,
        @Context request: HttpServletRequest
    ) = withSearchResult(request, id) { searchResult ->
        searchResult.update(userId, cluster.fromJSON())
    }

    @DELETE
    @Path("/search/{id}/clusters/{userId}")
    fun deleteSearchIdClustersUserId(
        @PathParam("id") id: String,
        @PathParam("userId") userId: String,
        @Context request: HttpServletRequest
    ) = withSearchResult(request, id) { searchResult ->
        searchResult.remove(userId, true)
    }


    // Responds with 501 when no duplicate user finder is available
    private fun <T> withFinder(body: (finder: DuplicateUserFinder) -> T): T {
        val finder = duplicateUserFinder ?: throw WebApplicationException(HttpServletResponse.SC_NOT_IMPLEMENTED)
        // Whatever body returns is passed back through daoAction unchanged as this method's
        // result.
        return daoAction {
            body(finder)
        }
    }

    private fun withSearchResult(
        request: HttpServletRequest,
        id: String,
        body: (searchResult: DuplicateUserSearchResult) -> Unit
    ): DuplicateUserSearchResultJSON = withFinder { finder ->
        finder[id].checkExists().apply {
            // apply returns the search result itself, so it is serialized only after body has
            // changed it and the response shows the change.
            body(this)
        }.asJSON(getFieldQuery(request))
    }
}
