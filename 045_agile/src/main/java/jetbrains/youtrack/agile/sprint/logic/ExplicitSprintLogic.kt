/*
 * Sprint logic for boards where a sprint holds exactly its own issues link: reading, matching,
 * adding and removing all go through sprint.issues, and no sort properties are offered.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.intersect

/** Sprints that hold the issues put into them by hand. */
internal class ExplicitSprintLogic(agile: XdAgile) : AbstractSprintLogic(agile) {
    override val isExplicit: Boolean get() = true

    override val sortProperties: Iterable<SortProperty> get() = emptyList()

    override fun getIssues(sprint: XdSprint): XdQuery<XdIssue> = sprint.issues

    /**
     * The board's issues are the distinct union of its sprints' issues; the context is not used.
     */
    override fun getIssues(context: IContext): XdQuery<XdIssue> = agile.sprints.flatMapDistinct(XdSprint::issues)

    /**
     * The issue's sprints are cut down to those of this board, so sprints of other boards drop
     * out.
     */
    override fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint> = issue.sprints.intersect(agile.sprints)

    override fun matchesIssue(sprint: XdSprint, issue: XdIssue): Boolean = sprint.issues.contains(issue)

    override fun addExplicitIssue(sprint: XdSprint, issue: XdIssue) {
        sprint.issues.add(issue)
    }

    override fun removeIssue(sprint: XdSprint, issue: XdIssue) {
        sprint.issues.remove(issue)
    }

    /**
     * Changing the issue's sprint needs read access to the board and update access to the issue,
     * both checked for the given user.
     */
    override fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean =
            agile.isAccessible(Operation.READ, user) && issue.isAccessible(Operation.UPDATE, user)
}
