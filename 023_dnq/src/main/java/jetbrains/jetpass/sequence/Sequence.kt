package jetbrains.jetpass.sequence

/**
 * A list of items that can be narrowed by a query in the hub's query language and ordered by a
 * field before it is read.
 */
interface Sequence<out T> : Iterable<T> {
    /**
     * A null or blank query returns this sequence unchanged.
     */
    fun query(query: String?): Sequence<T>

    /**
     * A null asc keeps the field's default direction.
     */
    fun orderBy(fieldName: String, asc: Boolean?): Sequence<T>

    /**
     * The number of items after any query.
     */
    fun size(): Int

    /**
     * True when the last query named exactly one item, e.g. by its id.
     */
    val isQueriedSingleton: Boolean
}
