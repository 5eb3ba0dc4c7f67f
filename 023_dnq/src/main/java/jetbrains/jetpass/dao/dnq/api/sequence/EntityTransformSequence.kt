package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence

/**
 * The items made from the entities of a sequence; queries and ordering go to the entities.
 */
class EntityTransformSequence<S, T>(val source: Sequence<S>, private val transform: (S) -> T) : Sequence<T> {

    /**
     * Entities are read and transformed inside one session, so the transform may read the store.
     */
    override fun iterator(): Iterator<T> = legacyTransactional { source.asSequence().map(transform).toList() }.iterator()

    override fun query(query: String?): Sequence<T> = EntityTransformSequence(source.query(query), transform)

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<T> = EntityTransformSequence(source.orderBy(fieldName, asc), transform)

    /**
     * Counts the source entities; the transform is not run.
     */
    override fun size(): Int = source.size()

    override val isQueriedSingleton: Boolean
        get() = source.isQueriedSingleton
}
