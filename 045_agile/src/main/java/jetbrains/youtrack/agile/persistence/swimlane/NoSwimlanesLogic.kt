/*
 * Answers every swimlane question for a board that has no swimlane settings with an empty or
 * neutral value: there are no settings and no swimlanes, nothing is filtered, and every issue
 * lands in the orphan row.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.row.ReadOnlySwimlanes
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

/** A board without swimlanes: every issue is in the one (orphan) row. */
class NoSwimlanesLogic : SwimlaneSettingsLogic {
    override val settings: XdSwimlaneSettings? get() = null

    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {}

    override fun getMakeOrphanMessage(issue: XdIssue): String? = null

    /**
     * Returns the query unchanged, because with no swimlanes every issue counts as an orphan.
     */
    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> = issues

    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow = OrphanRow(sprint)

    /**
     * The read-only swimlanes list nothing, so the board's only row is the orphan row that getRow
     * returns.
     */
    override fun getSwimlanes(board: Board): BoardSwimlanes = object : ReadOnlySwimlanes(board) {
        override val swimlanes: Collection<BoardRow> get() = emptyList()
    }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = EntitySortOrder()

    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {}

    /**
     * Every issue gets NO_SWIMLANE_ID, which matches the orphan row from getRow;
     * addIssueToSwimlane has nothing to change.
     */
    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long = XdSwimlaneSettings.NO_SWIMLANE_ID
}
