package jetbrains.gap.filter.query.context.execute

import jetbrains.gap.filter.query.context.NameOption

/**
 * A value that is one fixed word, as in "is: banned"; the word is compared without regard to case.
 */
open class ConstValuePattern(
    override val placeholder: String,
    override val description: String,
    override val hidden: Boolean = false
) : ValuePattern<String> {

    /**
     * Case is ignored when matching, but the placeholder's spelling is returned, so "BANNED"
     * reaches the executor as "banned".
     */
    override fun matcher(value: String): ValueMatcher<String> =
        if (value.equals(placeholder, ignoreCase = true)) ValueMatcher(true, placeholder) else ValueMatcher.NOT_MATCHED

    override fun suggest(matchedText: String): Iterable<NameOption> {
        if (hidden) return emptyList()
        // The typed text may match anywhere in the word, not only at its start. Empty text matches
        // at 0.
        val index = placeholder.indexOf(matchedText, ignoreCase = true)
        return if (index >= 0) listOf(NameOption(placeholder, description, index)) else emptyList()
    }
}
