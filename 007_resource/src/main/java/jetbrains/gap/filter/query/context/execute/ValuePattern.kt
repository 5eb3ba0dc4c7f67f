package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption

/**
 * The kind of value a query field takes: how it is shown in help, how typed text is read and
 * which values are offered while typing.
 */
interface ValuePattern<out V> {
    val placeholder: String

    val description: String

    /**
     * A hidden pattern is understood but never offered.
     */
    val hidden: Boolean
        get() = false

    fun matcher(value: String): ValueMatcher<V>

    /**
     * matchedText is the part typed before the caret and may be empty. Options report where it was
     * found in their value.
     */
    fun suggest(matchedText: String): Iterable<NameOption>
}
