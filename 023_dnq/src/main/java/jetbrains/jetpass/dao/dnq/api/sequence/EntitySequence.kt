package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.gap.filter.query.execute.ExecutionException
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.dao.query.parser.QueryExecuteException
import jetbrains.jetpass.sequence.Sequence
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.size

/**
 * The entities of a query, narrowed by queries in the filter language and ordered by the sorts of
 * the executor's bundle. Without an executor the sequence can be read but not queried. Like the DAOs
 * that hand it out, it reads the store in a session of its own when its caller has none.
 */
class EntitySequence<XD : XdEntity>(
    val source: XdQuery<out XD>,
    private val queryExecutor: QueryExecutor<XD>?,
    override val isQueriedSingleton: Boolean = false
) : Sequence<XD> {

    /**
     * The entities are copied to a list inside the session, so the iterator can still be read
     * after the session ends.
     */
    override fun iterator(): Iterator<XD> = legacyTransactional { source.asSequence().toList() }.iterator()

    override fun query(query: String?): Sequence<XD> {
        // A null or blank query returns this sequence unchanged, even when there is no executor.
        if (query.isNullOrBlank()) return this
        val executor = queryExecutor ?: throw DataAccessException("This list cannot be filtered by a query")
        val parsed = executor.parse(query)
        val result = try {
            legacyTransactional { parsed.execute() }
        } catch (e: ExecutionException) {
            throw QueryExecuteException(e)
        }
        // The result is narrowed to the source's entities. The singleton flag now comes from the
        // parsed query, not from this sequence.
        @Suppress("UNCHECKED_CAST")
        return EntitySequence((source as XdQuery<XD>) intersect result, executor, parsed.isSingleton)
    }

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<XD> {
        // Without an executor, ordering is ignored, whereas a query fails.
        val executor = queryExecutor ?: return this
        val sorted = try {
            executor.sort(source, fieldName, asc)
        } catch (e: ExecutionException) {
            throw QueryExecuteException(e)
        }
        return EntitySequence(sorted, executor, isQueriedSingleton)
    }

    override fun size(): Int = legacyTransactional { source.size() }
}
