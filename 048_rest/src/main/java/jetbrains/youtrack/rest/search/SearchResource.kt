/*
 * Serves the search box's suggestion and underline requests over REST, answering in XML, JSON or
 * JavaScript. Each public endpoint first checks that a user is logged in, then turns the wfId set
 * into issue folder entities and hands the query and folders to the shared parser. Suggestions go
 * through getSuggests, which fixes up the caret and option limit and appends the user's recent
 * queries; underline styling goes through getUnderline. The combined endpoint runs both over one
 * folder list, so the client gets both results in a single response.
 */
package jetbrains.youtrack.rest.search

import jetbrains.charisma.persistent.IssueFolderUtil
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.charisma.restInternal.JaxbSuggest
import jetbrains.charisma.service.recentSearchesContainer
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.youtrack.parser.base.SuggestItem

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import org.springframework.stereotype.Component

@Component
@Path("/search")
@Produces("application/xml;charset=UTF-8", "application/json;charset=UTF-8")
@Transactional
class SearchResource : Resource {

    @GET
    @Path("/suggest")
    @Produces("application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun getSuggest(@QueryParam("wfId") wfId: Set<String>,
                   @QueryParam("query") query: String?,
                   @QueryParam("caret") caret: Int?,
                   @QueryParam("optionsLimit") optionsLimit: Int?): JaxbSuggest {

        IsLoggedInSecurityConstraint.check()

        val folders = getFolders(wfId)
        return getSuggests(query, caret, optionsLimit, folders)
    }

    @GET
    @Path("/underline")
    @Produces("application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun getUnderline(@QueryParam("wfId") wfId: Set<String>,
                     @QueryParam("query") query: String?): JaxbStyledUnderline {

        IsLoggedInSecurityConstraint.check()

        val folders = getFolders(wfId)
        return getUnderline(query, folders)
    }

    @GET
    @Path("/underlineAndSuggest")
    @Produces("application/x-javascript;charset=UTF-8", "application/xml;charset=UTF-8", "application/json;charset=UTF-8")
    fun getUnderlineAndSuggest(@QueryParam("wfId") wfId: Set<String>,
                               @QueryParam("query") query: String?,
                               @QueryParam("caret") caret: Int?,
                               @QueryParam("optionsLimit") optionsLimit: Int?): 
        JaxbStyledUnderlineAndSuggest {

        IsLoggedInSecurityConstraint.check()

        val folders = getFolders(wfId)
        // Underline is computed before suggestions, and both see the same folders and the same raw
        // query.
        return JaxbStyledUnderlineAndSuggest(
                getUnderline(query, folders),
                getSuggests(query, caret, optionsLimit, folders)
        )
    }

    private fun getSuggests(query: String?, caret: Int?, optionsLimit: Int?, folder: Iterable<Entity>): JaxbSuggest {
        // A missing query is treated as an empty string, and the caret is normalized against it
        // before both are echoed back in the response along with the items.
        val actualQuery: String = query ?: ""
        val actualCaret = caret.normalize(actualQuery)

        return JaxbSuggest(actualQuery, actualCaret,
                getSuggestsItems(actualQuery, actualCaret, optionsLimit, folder))
    }

    /**
     * Clamps the caret to the query: null, negative or past-the-end values become the query
     * length, so for "abc" a caret of 7 or -1 becomes 3, while 2 stays 2 and 3 is kept.
     */
    private fun Int?.normalize(actual: String): Int = if (this == null || this < 0 || this > actual.length) actual.length else this

    private fun getSuggestsItems(query: String?, caret: Int?, optionsLimit: Int?, folders: Iterable<Entity>): Iterable<SuggestItem> {
        val actualQuery: String = query ?: ""
        // Normalizing again here changes nothing when the caller already normalized, because an
        // in-range caret is returned as is.
        val actualCaret = caret.normalize(actualQuery)
        // Null, zero or negative limits fall back to 15. The limit is passed only to the parser,
        // so recent queries are added on top of it.
        val actualLimit = if (optionsLimit == null || optionsLimit < 1) 15 else optionsLimit

        val recentSuggestionsItems = recentSearchesContainer
                .suggestRecentQueries(loggedInUser, actualQuery, actualCaret)

        val iterable = parser.suggest(folders, actualQuery, Context(), actualCaret, actualLimit)
        // Parser suggestions come first in the result, followed by the logged-in user's recent
        // queries.
        return iterable + recentSuggestionsItems
    }

    private fun getUnderline(query: String?, folders: Iterable<Entity>): JaxbStyledUnderline {
        val actualQuery: String = query ?: ""

        return JaxbStyledUnderline(
                actualQuery,
                parser.getStyleRanges(
                        folders,
                        actualQuery,
                        Context()
                )
        )
    }

    private fun getFolders(ids: Set<String>?): Iterable<Entity> {
        // A null id set yields an empty list, and ids that findById resolves to null are dropped
        // rather than failing the request.
        return ids?.mapNotNull { IssueFolderUtil.findById(it) } ?: emptyList()
    }
}
