package jetbrains.gap.filter.query.context.execute

/**
 * The outcome of reading a typed value: whether it stands for something, and what.
 */
class ValueMatcher<out V>(val matches: Boolean, val value: V?) {
    companion object {
        /**
         * Shared by every failed read; its value is always null.
         */
        val NOT_MATCHED = ValueMatcher<Nothing>(false, null)
    }
}
