/*
 * Builds a board's read-only swimlane rows from the attribute-based swimlane settings of the
 * sprint's agile. The swimlanes list is computed once on first access, without thread
 * synchronization. When the settings are disabled, it is rowsForDisabledSwimlanes. Otherwise
 * loadSwimlanes wraps each setting value in a row, orders the rows by the sprint's swimlane sort
 * order and records how many are manually sorted.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.settings.AttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.settings.rowsForDisabledSwimlanes
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.core.persistent.order.OrderedEntityContainers
import jetbrains.youtrack.core.persistent.order.orderedEntityContainers

open class AttributeBasedSwimlanes(board: Board) : ReadOnlySwimlanes(board) {

    override val swimlanes: Collection<BoardRow> by lazy(LazyThreadSafetyMode.NONE) {
        val sprint = board.sprint!!
        // The cast throws ClassCastException if the agile's swimlane settings are of another kind.
        val settings = sprint.agile!!.swimlaneSettings as AttributeBasedSwimlaneSettings
        if (!settings.enabled) rowsForDisabledSwimlanes else loadSwimlanes(sprint, settings)
    }

    private fun loadSwimlanes(sprint: Sprint, settings: AttributeBasedSwimlaneSettings): Collection<BoardRow> {
        val orderedSwimlanes: OrderedEntityContainers<BoardRow> = sprint.xdEntity.swimlanesSortOrder.orderedEntityContainers()
        // Only the first MAX_ISSUES_PROCESSED values become rows, and fewer values are all kept.
        settings.values.take(Board.MAX_ISSUES_PROCESSED).forEach {
            orderedSwimlanes.add(AttributeBasedSwimlane(it, board))
        }

        // Counts only manually sorted entries whose value is non-null, and the count is left in a
        // field for numberOfOrdered to read.
        _numberOfOrdered = orderedSwimlanes.manuallySortedItems.values.filterNotNull().size
        return orderedSwimlanes.toList()
    }

    private var _numberOfOrdered: Int = 0

    // Reloads the swimlanes so that the count of manually ordered ones is current
    override val numberOfOrdered: Int
        get() {
            val sprint = board.sprint!!
            // The rebuilt list is discarded, and the cached swimlanes value stays as first
            // computed.
            loadSwimlanes(sprint, sprint.agile!!.swimlaneSettings as AttributeBasedSwimlaneSettings)
            return _numberOfOrdered
        }
}
