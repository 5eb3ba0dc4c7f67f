/*
 * A board row built around one issue. Its id, name, wrapped entity and local id all come from that
 * issue. The row keeps only the given issues whose parent is that issue, and it accepts issues of
 * any project.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.parent
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/** A swimlane that is an issue: its cards are the issue's subtasks. */
open class IssueSwimlane(private val xdIssue: XdIssue, sprint: XdSprint?, board: Board?) : BoardRow(sprint, board) {
    /**
     * The id is the issue's entity id as a string, so each issue gives its own row id.
     */
    override val id: String get() = xdIssue.entity.id.toString()

    override val name: String get() = xdIssue.idReadable

    /** The swimlane's issue. */
    val issue: Issue get() = xdIssue.entity.asIssue

    override fun getWrappedEntity(): Entity = xdIssue.entity

    /**
     * This local id is what swimlane moves elsewhere refer to the row by.
     */
    override fun getEntityLocalId(): Long = xdIssue.entityId.localId

    /**
     * The filtering happens in memory. Every given issue is loaded and its parent is compared to
     * this row's issue, and the matches are wrapped back into a query. Issues without a parent
     * never match.
     */
    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> =
            issues.asSequence().filter { it.parent == xdIssue }.toList().asQuery(XdIssue)

    /**
     * Parent links can cross projects, so no project is excluded.
     */
    override fun matchesProject(project: XdProject): Boolean = true
}
