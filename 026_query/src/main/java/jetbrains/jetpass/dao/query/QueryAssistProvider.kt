/*
 * Contract that gives a caller's evaluator a FilterQuery for the query string and returns whatever
 * it produces.
 */
package jetbrains.jetpass.dao.query

import jetbrains.gap.filter.query.FilterQuery

interface QueryAssistProvider {
    fun <T> evalWithQueryAssist(query: String, eval: (FilterQuery) -> T): T
}
