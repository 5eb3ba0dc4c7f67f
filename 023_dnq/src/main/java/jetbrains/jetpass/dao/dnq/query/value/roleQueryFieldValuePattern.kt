/*
 * Does the same for role values: the matcher combines byResolve with XdRole's key and name
 * properties, and suggestions are grouped under Roles.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

object roleQueryFieldValuePattern : ValuePattern<XdRole> {

    override val placeholder: String get() = "{role}"

    override val description: String  get() = "role id or name"

    override fun matcher(value: String): ValueMatcher<XdRole> =
        XdRole.match(value) {
            byResolve()
            byProperty(XdRole::key)
            // Matching checks both key and name, while the description mentions only id and name.
            byProperty(XdRole::name)
        }

    override fun suggest(matchedText: String): Iterable<NameOption> =
        XdRole.suggest(matchedText) {
            group = "Roles"
            // Only the name property feeds suggestions, so key is used for matching but is never
            // offered.
            byProperty(XdRole::name)
        }
}
