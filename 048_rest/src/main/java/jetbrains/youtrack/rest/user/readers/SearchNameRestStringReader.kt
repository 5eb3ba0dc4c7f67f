/*
 * Turns a saved-search name from a REST parameter into an XdSavedQuery for the logged-in user,
 * inside a transaction on the transient store. findQuery first checks the user's own saved
 * queries, then those that watchFolderService finds. When both sources hold the name, the user's
 * own query wins. When neither does, it raises a not-found error.
 */
package jetbrains.youtrack.rest.user.readers

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.userProfileService
import jetbrains.charisma.service.watchFolderService
import jetbrains.mps.webr.rpc.rest.provider.exception.RESTNotFoundException
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.persistent.XdSavedQuery

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

import org.springframework.stereotype.Component

@Component
class SearchNameRestStringReader : TransformerStringReader<XdSavedQuery>("searchName") {
    /**
     * The entry point: it wraps findQuery in transactional and returns whatever the block returns.
     */
    override fun fromString(source: String): XdSavedQuery {
        return DnqUtils.getTransientStore().transactional {
            findQuery(source)
        }
    }

    fun findQuery(name: String): XdSavedQuery {
        val ownQuery = userProfileService.getSearchRequest(xdLoggedInUser).savedQueries.asQuery(XdSavedQuery)
        // Matches the stored name exactly; if several queries match, only the first is used.
        val savedQuery = ownQuery.query(eq(XdSavedQuery::name.getDBName(), name)).firstOrNull()
        if (savedQuery != null) {
            return savedQuery
        }

        val watchedQueries = watchFolderService.findSavedQueries(xdLoggedInUser)
        val watchedQuery = watchedQueries.query(eq(XdSavedQuery::name.getDBName(), name)).firstOrNull()
        if (watchedQuery != null) {
            return watchedQuery
        }

        // Reached only when neither source holds a query with this name.
        throw RESTNotFoundException("Saved search [$name] not found.")
    }
}
