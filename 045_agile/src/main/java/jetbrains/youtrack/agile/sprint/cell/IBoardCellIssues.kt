/*
 * Exposes one board cell's issues as a database-backed collection whose changes go through the
 * cell's sprint. Adding puts the issue on the sprint if needed, builds its swimlane task when the
 * filter matches, then moves it into the cell's row and column. Removing and clearing take issues
 * off the sprint. Implementers supply the cell, the load flag and addIssue.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.query.QueryEngine
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.persistence.moveIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.gaprest.db.DatabaseEntities
import kotlin.reflect.KClass
import kotlinx.dnq.toXd

interface IBoardCellIssues : DatabaseEntities<Issue> {
    override val entityType: KClass<out Issue> get() = Issue::class

    override val queryEngine: QueryEngine get() = LegacyStoreContainer.store.queryEngine

    val cell: BoardCell
    val sprint: XdSprint get() = cell.sprint

    var issuesLoaded: Boolean

    fun addIssue(element: Issue)

    /**
     * Permission is checked only when the issue joins the sprint; an issue already in it is just
     * moved. The cell needs a row and a column with an agile column, or the !! operators throw.
     * Always returns true.
     */
    override fun add(element: Issue): Boolean {
        val issue = element.xdEntity
        if (!sprint.containsIssue(issue)) {
            sprint.agile.assertCanChangeIssueSprint(issue)
            sprint.addIssue(issue)
        }
        // Runs for existing sprint members too, so the swimlane task is made before the move.
        sprint.agile.swimlaneSettingsLogic.let { swimlaneSettingsLogic ->
            if (swimlaneSettingsLogic.swimlaneFilter(issue)) {
                swimlaneSettingsLogic.makeTask(issue)
            }
        }
        sprint.moveIssue(issue, cell.row!!.entityLocalId, cell.column!!.agileColumn!!.xdEntity)
        return true
    }

    override fun remove(element: Issue): Boolean {
        val issue = element.xdEntity
        // Unlike add, the permission check here runs every time.
        sprint.agile.assertCanChangeIssueSprint(issue)
        sprint.removeIssue(issue)
        return true
    }

    override fun clear() {
        // Clear applies the same sprint permission check as remove, issue by issue.
        iterable.forEach {
            sprint.agile.assertCanChangeIssueSprint(it.toXd())
            sprint.removeIssue(it.toXd())
        }
    }
}
