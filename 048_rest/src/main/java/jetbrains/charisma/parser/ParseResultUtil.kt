package jetbrains.charisma.parser

import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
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
    fun sort(issues: Iterable<Entity>, parseResult: ParseResult, context: Context): Iterable<Entity> {
        val specs = parseResult.sortSpecs.filter { it.field != null }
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
            IssueAttribute.TAG -> compareBy { it.tags.toString() }
            IssueAttribute.CREATED -> compareBy { it.created }
            IssueAttribute.UPDATED -> compareBy { it.updated }
            IssueAttribute.RESOLVED -> compareBy(nullsLast()) { it.resolved }
            IssueAttribute.ISSUE_ID -> compareBy<XdIssue> { it.project.shortName.toLowerCase() }.thenBy { it.numberInProject }
            IssueAttribute.VOTES -> compareBy { it.votes }
            null -> {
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
}

val parseResultUtil = ParseResultUtil()
