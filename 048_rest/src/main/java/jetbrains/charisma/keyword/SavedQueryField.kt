package jetbrains.charisma.keyword

import jetbrains.charisma.parser.IssueMatcher
import jetbrains.charisma.parser.SearchParser
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.database.IEventsMultiplexer
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdSavedQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** "saved search: name": the issues that the saved search finds. */
class SavedQueryField : BaseField("saved search", AliasFlag.toMask(AliasFlag.FILTER)) {
    private class SavedQueryValue(override val fieldValue: XdSavedQuery) : IFieldValue<XdSavedQuery>

    override fun findValues(text: String, context: IContext, projects: Collection<Entity>?): List<IFieldValue<*>> =
            XdSavedQuery.all().asSequence().filter { it.name.equals(text.trim(), true) }.map { SavedQueryValue(it) }.toList()

    /** The saved searches that find the issue. */
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> =
            XdSavedQuery.all().asSequence().map { SavedQueryValue(it) }.filter { matchesIssue(issue, it, Context(), meUser) }.toList()

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean {
        // A value of another kind matches nothing.
        val savedQuery = (value as? SavedQueryValue)?.fieldValue ?: return false
        // a saved search that names itself finds nothing more
        if (context.isEncloseByIssueFolder(savedQuery.entity)) return false
        // The search is pushed before its query runs, so a nested reference to it sees it as
        // enclosing. The finally pops it even when matching throws.
        context.pushEnclosingIssueFolder(savedQuery.entity)
        try {
            // The saved query is parsed anew on every call.
            return IssueMatcher(SearchParser().parse(null, savedQuery.query, Context()), me?.toXd(), context as? Context ?: Context())
                    .matches(issue.toXd<XdIssue>())
        } finally {
            context.popEnclosingIssueFolder(savedQuery.entity)
        }
    }
}

val savedQueryField = SavedQueryField()

/** The search's beans that the parts look up by name, and the making of the prefix trees. */
@Configuration
open class SearchBeans {
    @Bean
    open fun prefixTreesSetup() = PrefixTreesSetup()

    @Bean(name = ["predefinedFieldService"])
    open fun predefinedFieldService() = jetbrains.charisma.keyword.predefinedFieldService

    /** The store's multiplexer of entity changes, which the installers of prefix trees listen to. */
    @Bean
    open fun eventsMultiplexer(): IEventsMultiplexer = TrackerStore.store.eventsMultiplexer

    @Bean
    open fun savedSearchesTranslator() = jetbrains.charisma.smartui.parser.search.SavedSearchesTranslator()

    @Bean(name = ["predefinedFieldSavedQuery"])
    open fun predefinedFieldSavedQuery(): BaseField = savedQueryField
}
