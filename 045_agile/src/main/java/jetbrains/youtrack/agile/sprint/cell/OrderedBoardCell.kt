package jetbrains.youtrack.agile.sprint.cell

import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow

/** A cell whose issues are in the order the users gave them on the board. */
open class OrderedBoardCell(row: BoardRow?, column: BoardColumn?) : BoardCell(row, column) {
    /**
     * Each cell gets its own issue list, created along with the cell.
     */
    override val boardCellIssues: IBoardCellIssues = LazyLoadBoardCellIssues(this)
}
