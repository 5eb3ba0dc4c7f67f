/*
 * Declares duplicate searches: find starts one from a reliability and an optional query, get (null
 * when absent) and cancel address it by id.
 */
package jetbrains.jetpass.dao.duplicate.user

import jetbrains.jetpass.dao.api.DataAccessException

interface DuplicateUserFinder {
    @Throws(DataAccessException::class)
    fun find(reliability: Reliability, query: String?): DuplicateUserSearchResult

    @Throws(DataAccessException::class)
    operator fun get(id: String): DuplicateUserSearchResult?

    @Throws(DataAccessException::class)
    fun cancel(id: String)
}
