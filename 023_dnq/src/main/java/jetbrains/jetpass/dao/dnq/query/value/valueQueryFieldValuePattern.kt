/*
 * Describes a free-text query value, shown as "{value}", that is used exactly as typed and never
 * offers completions.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern

object valueQueryFieldValuePattern : ValuePattern<String> {
    override val placeholder: String
        get() = "{value}"

    override val description: String
        get() = "text"

    /**
     * The typed text is passed into the matcher unchanged.
     */
    override fun matcher(value: String): ValueMatcher<String> =
            ValueMatcher(true, value)

    override fun suggest(matchedText: String): List<NameOption> =
            emptyList()
}
