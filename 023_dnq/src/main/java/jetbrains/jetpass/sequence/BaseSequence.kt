package jetbrains.jetpass.sequence

/**
 * A sequence over items that cannot be queried: a blank query returns it unchanged and any other
 * query is refused; ordering keeps the source order.
 */
abstract class BaseSequence<T> : Sequence<T> {

    override fun query(query: String?): Sequence<T> {
        if (query.isNullOrBlank()) {
            return this
        }
        // A non-blank query always throws, even one every item would match.
        throw UnsupportedOperationException("This list cannot be filtered by a query")
    }

    /**
     * The direction is ignored along with the field.
     */
    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<T> = this

    /**
     * count() walks every item, so each size() call costs a full iteration.
     */
    override fun size(): Int = count()

    override val isQueriedSingleton: Boolean
        get() = false
}
