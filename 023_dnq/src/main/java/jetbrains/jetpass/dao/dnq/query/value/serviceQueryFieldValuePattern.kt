package jetbrains.jetpass.dao.dnq.query.value

import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Value pattern for query fields that take a service. Matching tries resolution first, then key,
 * then name, then home URL; suggestions offer names only.
 */
object serviceQueryFieldValuePattern : ValuePattern<XdService> {
    override val placeholder: String get() = "{service}"
    override val description: String get() = "service id, key, name, or home URL"

    /**
     * The home URL is accepted when matching, but suggestions never list it.
     */
    override fun matcher(value: String): ValueMatcher<XdService> = XdService.match(value) {
        byResolve()
        byProperty(XdService::key)
        byProperty(XdService::name)
        byProperty(XdService::homeUrl)
    }

    override fun suggest(matchedText: String): Iterable<NameOption> = XdService.suggest(matchedText) {
        group = "Services"
        getIcon = { iconURI }
        byProperty(XdService::name)
    }
}
