package jetbrains.youtrack.agile.sprint.row

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.core.persistent.EntityContainer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

/** A row of a sprint's board: a swimlane, or the row of the issues in no swimlane. Its cells are one per column. */
abstract class BoardRow(@get:JsonIgnore val sprint: XdSprint?, @get:JsonIgnore val board: Board?) : DelegateProvider<BoardRow>(), EntityContainer<Entity> {
    /**
     * The text a client shows for the row.
     */
    abstract val name: String

    /**
     * One cell per column, in the order addCell is called.
     */
    val cells: MutableList<BoardCell> = ArrayList()

    /** The sums of the estimations and spent time of the row's issues, when the board has an estimation field. */
    var timeTrackingData: TimeTrackingData<*>? = null

    /**
     * The caller adds the cells in column order.
     */
    fun addCell(cell: BoardCell) {
        cells.add(cell)
    }

    /** The issues of the row among those given. */
    abstract fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue>

    /** Whether issues of the project can be in the row. */
    abstract fun matchesProject(project: XdProject): Boolean
}
