package jetbrains.gap.filter.query.context.execute

/**
 * The outcome of reading a typed value: whether it stands for something, and what.
 */
class ValueMatcher<out V>(val isMatched: Boolean, val value: V?) {

    /**
     * The first of the two that matched; this one when neither did.
     */
    fun or(other: ValueMatcher<@UnsafeVariance V>): ValueMatcher<V> = if (isMatched || !other.isMatched) this else other

    companion object {
        val NOT_MATCHED = ValueMatcher<Nothing>(false, null)
    }
}
