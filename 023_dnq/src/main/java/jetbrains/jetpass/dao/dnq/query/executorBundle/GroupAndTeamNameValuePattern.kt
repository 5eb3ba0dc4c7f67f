/*
 * Provides the value pattern for the name field, accepting text that matches either a group name
 * or a project name. Matching and suggestions both defer to the two QValue patterns.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.dao.dnq.query.value.QValue

internal object GroupAndTeamNameValuePattern : ValuePattern<String> {

    override val placeholder = "{group or project name}"

    override val description = "group or project name"

    /**
     * Each of the two patterns matches the same input, and `or` merges the results. The list
     * always has two elements, so reduce never sees an empty list.
     */
    override fun matcher(value: String) = listOf(QValue.groupName, QValue.projectName)
            .map { it.matcher(value) }
            .reduce(ValueMatcher<String>::or)

    /**
     * Group-name suggestions come first, followed by project-name suggestions.
     */
    override fun suggest(matchedText: String): Iterable<NameOption> =
            QValue.groupName.suggest(matchedText) + QValue.projectName.suggest(matchedText)

}
