/*
 * Serves a collection resource: GET lists elements, and {id} routes to a per-element resource.
 * Listing runs assertAccess, filters getAll through filterAll and applySecurity, then applies
 * $skip and $top before materializing a list. Lookup by id scans getAll directly, without the
 * security filter, and hands the match to getElementResource.
 */
package jetbrains.gap.resource.components

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.MediaType
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.gap.resource.defaultSecurityFilter

/**
 * Implement to provide reading sequence functionality
 */
interface SequenceGetter<Type : Entity> : Resource<Type> {
    fun getDefaultTopValue() = DEFAULT_TOP

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun get(@QueryParam("query") query: String?, @QueryParam("\$skip") skip: Int?, @QueryParam("\$top") top: Int?): List<Entity> {
        // if you need it *before* filter query result to optimize db access overwrite filterAll or applySecurity
        // does the same job in the default implementation, but unavailable on the per element resource
        assertAccess()
        val all = filterAll(query)
        // A skip that is null, zero or negative leaves the sequence intact; for example, skip=5
        // over 12 elements leaves 7.
        val skipped = if (skip != null && skip > 0) {
            all.drop(skip)
        } else all
        val actualTop = top ?: getDefaultTopValue()
        // A negative top disables the limit, and a missing top uses the default. So 7 remaining
        // elements with the default of 42 return all 7, while top=0 returns an empty list.
        val limited = if (actualTop >= 0) {
            skipped.take(actualTop)
        } else skipped

        return limited.toList()
    }

    fun assertAccess() {}

    @Path("{id}")
    fun getElementById(@PathParam("id") id: String): Any {
        val firstOrNull = getAll().filter { it.id == id }.firstOrNull()
                ?: throw elementNotFound(id)
        return getElementResource(firstOrNull)
    }

    fun elementNotFound(id: String): WebApplicationException = NotFoundException("Entity with id $id not found")

    fun getAll(): Sequence<Type>

    fun filterAll(query: String? = null) : Sequence<Type> {
        return applySecurity(getAll())
    }
    fun applySecurity(values: Sequence<Type>): Sequence<Type> {
        return values.filter(defaultSecurityFilter)
    }

    fun getElementResource(element: Type): Any

    companion object {
        /**
         * Read once when the interface loads; a missing or non-integer system property falls back
         * to 42.
         */
        private val DEFAULT_TOP: Int = System.getProperty("jetbrains.gap.resource.defaultTop")?.toIntOrNull() ?: 42
    }
}
