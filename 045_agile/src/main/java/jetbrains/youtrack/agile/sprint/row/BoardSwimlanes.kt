package jetbrains.youtrack.agile.sprint.row

/** The swimlanes of a board. */
interface BoardSwimlanes : MutableCollection<BoardRow> {
    /** How many of them are in the board's manual order. */
    val numberOfOrdered: Int
}
