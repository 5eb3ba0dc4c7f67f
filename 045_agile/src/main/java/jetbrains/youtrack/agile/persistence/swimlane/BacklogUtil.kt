/*
 * Builds the default backlog query for an agile board and checks whether the board's backlog still
 * uses it.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.smartui.parser.search.LiteralUtils
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.parser.AgileQueryBuilder
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asIterable

fun XdAgile.hasDefaultBacklogQuery(): Boolean {
    val currentQuery = backlog?.query
    val defaultQuery = generateBacklogQuery()
    // A null backlog gives null, which never equals the generated string, so the result is false.
    return currentQuery == defaultQuery
}

fun XdAgile.generateBacklogQuery(): String {
    return generateBacklogQuery(projects.asIterable(), name)
}

fun generateBacklogQuery(projects: Iterable<XdProject>, name: String): String {
    // Builds one clause per project, each with the board name, that project and the unresolved
    // state in the server locale. The clauses are joined by the OR keyword, and no projects gives
    // an empty string.
    return projects.joinToString(" ${LiteralUtils.getOr()} ") { project ->
        AgileQueryBuilder()
            .appendHasBoard(name, false)
            .append(predefinedFieldProject, project.name)
            .appendPositiveAloneValue(GroupStateFieldValue.getUnresolvedInLocale(localizer.serverLocale))
            .toQuery()
    }
}
