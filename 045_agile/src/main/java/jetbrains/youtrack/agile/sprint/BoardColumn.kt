package jetbrains.youtrack.agile.sprint

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.agile.persistence.filterIssues
import jetbrains.youtrack.agile.settings.AgileColumn
import jetbrains.youtrack.agile.sprint.cell.BoardCell
import jetbrains.youtrack.agile.sprint.timetracking.TimeTrackingData
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

/** A column of a sprint's board: a column of the board's settings with the cells of the sprint in it. */
open class BoardColumn(val agileColumn: AgileColumn?, @get:JsonIgnore val board: Board?) : DelegateProvider<BoardColumn>() {
    /**
     * The id is the settings column's id. A column built without one makes this throw.
     */
    override val id: String get() = agileColumn!!.id

    val cells: MutableList<BoardCell> = ArrayList()

    /** The sums of the estimations and spent time of the column's issues, when the board has an estimation field. */
    var timeTrackingData: TimeTrackingData<*>? = null

    /**
     * Cells stay in the order they were added; duplicates are not checked.
     */
    fun addCell(cell: BoardCell) {
        cells.add(cell)
    }

    /** The issues of the column among those given: those with one of its values in the board's column field. */
    fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = agileColumn!!.xdEntity.filterIssues(issues)
}
