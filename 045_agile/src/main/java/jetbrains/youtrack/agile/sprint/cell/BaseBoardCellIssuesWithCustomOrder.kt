package jetbrains.youtrack.agile.sprint.cell

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity

/**
 * The issues of a cell in the order the users gave them on the board (the sort order of the cell's column and row);
 * the issues without a place in it follow in the order they were found. They are loaded on the first read.
 */
abstract class BaseBoardCellIssuesWithCustomOrder(override val cell: BoardCell) : IBoardCellIssues {
    protected val sortedIssues: MutableList<Issue> = ArrayList()

    override var issuesLoaded: Boolean = false

    /** Finds the issues of the cell and adds them to [sortedIssues]. */
    abstract fun load()

    override fun addIssue(element: Issue) {
        sortedIssues.add(element)
    }

    override val iterable: Iterable<Entity>
        get() {
            if (!issuesLoaded) load()
            // Needs both the column and the row. With no stored order, the issues keep the order
            // in which they were found.
            val order = sprint.getSortOrder(cell.column!!.agileColumn!!.xdEntity, cell.row!!.entityLocalId)?.sortOrder ?: emptyList()
            val places = order.withIndex().associate { it.value to it.index }
            // For example, the order [7, 3] with found issues 3, 9, 7 gives 7, 3, 9. The sort is
            // stable, so unplaced issues keep their relative order.
            return sortedIssues.sortedBy { places[it.entity.id.localId] ?: Int.MAX_VALUE }.map { it.entity }
        }
}
