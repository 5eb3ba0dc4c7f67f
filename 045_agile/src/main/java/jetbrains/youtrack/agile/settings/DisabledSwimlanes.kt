package jetbrains.youtrack.agile.settings

import jetbrains.youtrack.agile.sprint.row.BoardRow

/** The swimlanes of a board whose swimlanes are turned off: none (all cards are in the orphan row). */
val rowsForDisabledSwimlanes: Collection<BoardRow> = emptyList()
