/*
 * Keeps the cell's issues in a plain list in the order addIssue is called, so they come out in the
 * order they were found; issuesLoaded is only stored here.
 */
package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow

/** A cell whose issues are in the order the board's query sorts them. */
open class UnorderedBoardCell(row: BoardRow?, column: BoardColumn?) : BoardCell(row, column) {
    override val boardCellIssues: IBoardCellIssues = object : IBoardCellIssues {
        private val issues = ArrayList<Issue>()

        override val cell: BoardCell get() = this@UnorderedBoardCell

        override var issuesLoaded: Boolean = false

        override fun addIssue(element: Issue) {
            issues.add(element)
        }

        // Maps each issue to its entity on every read; nothing is loaded or sorted here, unlike
        // the custom-order cells.
        override val iterable: Iterable<Entity> get() = issues.map { it.entity }
    }
}
