package jetbrains.charisma.parser

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.smartui.parser.filterCreator.IBaseFieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** Sorting of the issues a search found. */
class ParseResultUtil {
    /** Whether the search says how to sort. */
    fun hasExplicitSort(parseResult: ParseResult, folder: Entity?, ignoreFolder: Boolean): Boolean =
            parseResult.sortSpecs.any { it.field != null }

    /**
     * The issues in the search's order; without one, the most recently updated first. Issues without
     * a value of a sort field come last.
     */
    fun sort(issues: Iterable<Entity>, parseResult: ParseResult, context: Context): Iterable<Entity> =
            sort(issues, getSortProperties(parseResult, null, false), context)

    /** The sort fields that the search names. */
    fun getSortProperties(parseResult: IParseResult, folder: Entity?, ignoreFolder: Boolean): Iterable<SortProperty> =
            (parseResult as ParseResult).sortSpecs.filter { it.field != null }

    /** The issues in the order of the sort fields; without any, the most recently updated first. */
    fun sort(issues: Iterable<Entity>, sort: Iterable<SortProperty>, context: Context): Iterable<Entity> {
        val specs = sort.map { it as SortSpec }
        val xdIssues = issues.map { it.toXd<XdIssue>() }
        if (specs.isEmpty()) return xdIssues.sortedByDescending { it.updated }.map { it.entity }
        val comparator = specs.map { spec -> comparatorOf(spec) }.reduce { a, b -> a.then(b) }
        return xdIssues.sortedWith(comparator.then(compareBy { it.numberInProject })).map { it.entity }
    }

    private fun comparatorOf(spec: SortSpec): Comparator<XdIssue> {
        val field = spec.field!!
        val base: Comparator<XdIssue> = when (field.attribute) {
            IssueAttribute.PROJECT -> compareBy { it.project.shortName.toLowerCase() }
            IssueAttribute.SUMMARY -> compareBy { it.summary.orEmpty().toLowerCase() }
            IssueAttribute.DESCRIPTION -> compareBy { it.description.orEmpty().toLowerCase() }
            IssueAttribute.REPORTER -> compareBy { it.reporter.login.toLowerCase() }
            IssueAttribute.UPDATER -> compareBy { it.updatedBy.login.toLowerCase() }
            IssueAttribute.TAG -> compareBy(nulls(spec)) { i -> i.findTags().asSequence().map { it.name.toLowerCase() }.minOrNull() }
            IssueAttribute.CREATED -> compareBy { it.created }
            IssueAttribute.UPDATED -> compareBy { it.updated }
            IssueAttribute.RESOLVED -> compareBy(nulls(spec)) { it.resolved }
            IssueAttribute.ISSUE_ID -> compareBy<XdIssue> { it.project.shortName.toLowerCase() }.thenBy { it.numberInProject }
            IssueAttribute.VOTES -> compareBy { it.votes }
            IssueAttribute.COMMENTED_BY -> compareBy(nulls(spec)) { i -> i.comments.asSequence().filter { !it.deleted }.map { it.author.login.toLowerCase() }.minOrNull() }
            null -> field.baseField?.let { base ->
                // by the names of the values (a board's sprints), issues without any last
                compareBy<XdIssue, String?>(nulls(spec)) { issue ->
                    base.getValues(issue.entity, xdLoggedInUser.entity, null)?.map { (it as? IBaseFieldValue<*>)?.name ?: it.fieldValue.toString() }
                            ?.sorted()?.firstOrNull()
                }
            } ?: run {
                val prototype = field.prototype!!
                Comparator { a, b ->
                    val va = prototype.getValues(a).firstOrNull()
                    val vb = prototype.getValues(b).firstOrNull()
                    when {
                        va == null && vb == null -> 0
                        va == null -> if (spec.ascending) 1 else -1
                        vb == null -> if (spec.ascending) -1 else 1
                        else -> prototype.type.compare(va, vb)
                    }
                }
            }
        }
        return if (spec.ascending) base else base.reversed()
    }

    /** Puts a missing value last once the comparator is turned for a descending sort. */
    private fun <T : Comparable<T>> nulls(spec: SortSpec): Comparator<T?> = if (spec.ascending) nullsLast() else nullsFirst()
}

val parseResultUtil = ParseResultUtil()
