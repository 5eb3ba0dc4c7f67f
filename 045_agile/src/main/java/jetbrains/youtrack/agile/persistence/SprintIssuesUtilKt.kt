/*
 * Extension functions that query, add and remove a sprint's issues through its agile's sprint
 * logic. Queries start from the logic's issues minus drafts and deleted ones, optionally
 * intersected with a search parsed by findIssues. Adding may pull an issue out of other sprints,
 * and removing a swimlane issue also removes its subtasks.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.parser.parseResultUtil
import jetbrains.charisma.persistence.security.excludeDraftsAndDeleted
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.persistent.permissions
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.charisma.smartui.parser.searchRequest.ParseErrorException
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.core.dataStructures.hash.LongHashSet
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.subtasks
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.intersect

/**
 * A null or empty query skips the search; a query with syntax errors gives no issues, or throws
 * when failOnError is set. secured applies the logged-in user's permissions.
 */
fun XdSprint.getReportedIssues(query: String? = null, secured: Boolean = false, failOnError: Boolean = false): XdQuery<XdIssue> {
    var issues = permissions.excludeDraftsAndDeleted(agile.sprintLogic.getIssues(this))
    if (query != null && query.isNotEmpty()) { issues = issues.intersect(findIssues(query, failOnError).first) }

    return if (!secured) issues else permissions.apply(loggedInUser, issues.entityIterable).asQuery(XdIssue)
}

fun XdSprint.getReportedIssuesSorted(query: String? = null): Pair<XdQuery<XdIssue>, Iterable<SortProperty>> {
    val sprintLogic : SprintLogic = agile.sprintLogic
    var issues : XdQuery<XdIssue> = permissions.excludeDraftsAndDeleted(sprintLogic.getIssues(this))
    var sort :Iterable<SortProperty> = sprintLogic.sortProperties
    if (query != null && query.isNotEmpty()) {
        val findIssues :Pair<XdQuery<XdIssue>, IParseResult> = findIssues(query, failOnError = true)
        // The query's own sort replaces sprintLogic.sortProperties only when it names one; syntax
        // errors always throw here.
        val sortProperties: Iterable<SortProperty> = parseResultUtil.getSortProperties(findIssues.second, null, false)
        if (sortProperties.isNotEmpty()) {
            sort = sortProperties
        }
        issues = issues.intersect(findIssues.first)
    }
    // Returns the sort that was used, so a query without sort terms yields
    // sprintLogic.sortProperties.
    return Pair(parseResultUtil.sort(issues.entityIterable, sort, Context()).asQuery(XdIssue), sort)
}

/**
 * Throws LogicException if the issue's project is not one of the agile's projects; an issue the
 * sprint already matches is left unchanged.
 */
fun XdSprint.addIssue(issue: XdIssue) {
    if (!agile.projects.contains(issue.project)) {
        throw LogicException(localizer.localizedMsg("Sprint.Issue_s_project_doesn_t_match_this_agile"))
    }
    val sprintLogic : SprintLogic = agile.sprintLogic

    if (!sprintLogic.matchesIssue(this, issue)) {
        sprintLogic.addExplicitIssue(this, issue)
        sprintLogic.tweakAddedIssue(this, issue)

        // A non-swimlane issue on a board without cardOnSeveralSprints is removed from each of its
        // other sprints.
        if (!agile.swimlaneSettingsLogic.isSwimlane(issue) && !agile.cardOnSeveralSprints) {
            sprintLogic.getIssueSprints(issue).exclude(this).asIterable().forEach { it.removeIssue(issue) }
        }
    }
}

/**
 * A swimlane issue is removed with all its subtasks and dropped from the swimlane sort order;
 * other issues are removed alone.
 */
fun XdSprint.removeIssue(issue: XdIssue) {
    val sprintLogic = agile.sprintLogic
    if (agile.swimlaneSettingsLogic.isSwimlane(issue)) {
        issue.forItAndAllSubtasks { sprintLogic.removeIssue(this, it) }
        swimlanesSortOrder.removeFromOrder(issue.entityLocalId)
    } else {
        sprintLogic.removeIssue(this, issue)
    }
}

/**
 * Depth-first walk; alreadyProcessed holds visited local ids so each issue runs once even when
 * subtask links repeat or form a loop.
 */
private fun XdIssue.forItAndAllSubtasks(alreadyProcessed: LongHashSet = LongHashSet(), block: (XdIssue) -> Unit) {
    val entityLocalId = entityLocalId
    if (alreadyProcessed.contains(entityLocalId)) return

    block(this)
    alreadyProcessed.add(entityLocalId)
    subtasks.asIterable().forEach { it.forItAndAllSubtasks(alreadyProcessed, block) }

}

fun XdSprint.removeIssueWithoutSwimlanes(issue: XdIssue) {
    val sprintLogic = agile.sprintLogic
    val swimlaneSettingsLogic = agile.swimlaneSettingsLogic
    if (swimlaneSettingsLogic.isSwimlane(issue)) {
        issue.forItAndAllSubtasks {
            // Nested subtasks that are swimlanes themselves stay, but the walk still descends
            // through them, so their non-swimlane subtasks are removed.
            if (it == issue || !swimlaneSettingsLogic.isSwimlane(it)) {
                sprintLogic.removeIssue(this@removeIssueWithoutSwimlanes, it)
            }
        }
        swimlanesSortOrder.removeFromOrder(issue.entityLocalId)
    } else {
        sprintLogic.removeIssue(this, issue)
    }
}

/**
 * A null issue yields false.
 */
fun XdSprint.containsIssue(issue: XdIssue?) = issue?.let { agile.sprintLogic.matchesIssue(this, it) } ?: false

private fun XdSprint.findIssues(query: String, failOnError: Boolean): Pair<XdQuery<XdIssue>, IParseResult> {
    val ctx = Context()
    // Parses against the agile's projects; issues come from the parse result for the logged-in
    // user.
    val parseResult: IParseResult = parser.parse(agile.projects.entityIterable, query, ctx)

    if (parseResult.syntaxErrors.toList().isNotEmpty()) {
        if (failOnError) {
            throw ParseErrorException(parseResult.syntaxErrors.toList(), ctx, "Sprint.query", "Can't parse sprint query")
        } else {
            return Pair(XdIssue.emptyQuery(), parseResult)
        }
    } else {
        return Pair(parseResult.getIssues(ctx, loggedInUser).asQuery(XdIssue), parseResult)
    }
}
