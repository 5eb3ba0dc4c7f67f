package jetbrains.jetpass.sequence.impl

import jetbrains.jetpass.sequence.Sequence

/**
 * The sequence with no items; any query or ordering of it is empty as well.
 */
object EmptySequence : Sequence<Nothing> {
    /**
     * A fresh empty iterator on each call.
     */
    override fun iterator(): Iterator<Nothing> = emptyList<Nothing>().iterator()

    /**
     * Any query, even one another sequence would refuse, gives this empty sequence.
     */
    override fun query(query: String?): Sequence<Nothing> = this

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<Nothing> = this

    override fun size(): Int = 0

    override val isQueriedSingleton: Boolean
        get() = false
}
