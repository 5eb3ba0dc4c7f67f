/*
 * Defines how a query field that takes a resource value is shown in help, matched and completed.
 * The placeholder and description serve as help text, the matcher is built from XdResource.match,
 * and suggestions come from XdResource.suggest.
 */
package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource

object resourceQueryFieldValuePattern : ValuePattern<XdResource> {

    override val placeholder: String get() = "{resource}"

    override val description: String  get() = "resource id, key, name, or home URL"

    override fun matcher(value: String): ValueMatcher<XdResource> =
        XdResource.match(value) {
            // The matcher combines byResolve with three property checks: key, name and home URL.
            byResolve()
            byProperty(XdResource::key)
            byProperty(XdResource::name)
            byProperty(XdResource::homeUrl)
        }

    override fun suggest(matchedText: String): Iterable<NameOption> =
        XdResource.suggest(matchedText) {
            group = "Resources"
            // Only the name property feeds suggestions, while the matcher also accepts key and
            // home URL.
            byProperty(XdResource::name)
        }
}
