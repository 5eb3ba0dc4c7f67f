package jetbrains.youtrack.reports.impl.distribution

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.persistent.XdIssue

/** The names of the prototype's values on each issue (its empty text when none), in the order the type sorts them. */
fun XdCustomFieldPrototype.valueNames(issues: List<XdIssue>): Map<XdIssue, List<String>> = issues.associateWith { issue ->
    getValues(issue).sortedWith { a, b -> type.compare(a, b) }.map { type.present(it, DetalizationLevel.API) }.ifEmpty { listOf("No $name") }
}
