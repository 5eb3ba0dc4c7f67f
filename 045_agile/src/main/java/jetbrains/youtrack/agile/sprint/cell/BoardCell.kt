package jetbrains.youtrack.agile.sprint.cell

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.BoardColumn
import jetbrains.youtrack.agile.sprint.row.BoardRow

/** The cell of a sprint's board at a row and a column, with the issues in it. */
abstract class BoardCell(@get:JsonIgnore val row: BoardRow?, @get:JsonIgnore val column: BoardColumn?) : DelegateProvider<BoardCell>() {
    /**
     * For example, row r1 and column c2 give the id r1-c2. Throws when the row or the column is
     * missing.
     */
    override val id: String get() = "${row!!.id}-${column!!.id}"

    @get:JsonIgnore
    val sprint: XdSprint get() = row!!.sprint ?: row.board!!.sprint!!.xdEntity

    /** The issues of the cell; adding one puts it into the sprint, the row and the column. */
    abstract val boardCellIssues: IBoardCellIssues

    val issues: Collection<Issue> get() = boardCellIssues

    /** Puts an issue found in the cell into it. */
    fun addIssue(issue: Issue) {
        boardCellIssues.addIssue(issue)
    }
}
