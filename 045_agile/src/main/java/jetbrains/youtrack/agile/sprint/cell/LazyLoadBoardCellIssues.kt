/*
 * Fills a cell's issue list from the sprint's issues. They are narrowed by swimlane settings, the
 * cell's row and column filters and the logged-in user's permissions. Subtasks that should not
 * appear as separate cards are then dropped.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.asIssue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.permissions
import jetbrains.youtrack.agile.persistence.shouldSkipAsCardSubtask
import kotlinx.dnq.toXd
import jetbrains.youtrack.persistent.XdIssue

class LazyLoadBoardCellIssues(cell: BoardCell) : BaseBoardCellIssuesWithCustomOrder(cell) {

    override fun load() {
        val agile = sprint.agile
        val swimlaneSettingsLogic = agile.swimlaneSettingsLogic
        val sprintLogic = agile.sprintLogic
        val sprintIssues = swimlaneSettingsLogic.filterSwimlanes(sprintLogic.getIssues(sprint), false)
        val user = loggedInUser
        // The set is collected first so the subtask check can ask whether an issue is among this
        // cell's visible issues.
        val issues = permissions.apply(user, cell.column!!.filterIssues(cell.row!!.filterIssues(sprintIssues)).entityIterable)
                .toSet()
        issues.forEach {
            if (!sprint.shouldSkipAsCardSubtask(it.toXd(), { issue: XdIssue -> issue.entity in issues }, swimlaneSettingsLogic)) {
                sortedIssues.add(it.asIssue)
            }
        }
        issuesLoaded = true
    }
}
