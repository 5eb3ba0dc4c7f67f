/*
 * A swimlane collection that only supports reading. Subclasses provide the rows, while size and
 * iteration pass straight through to them. Adding a row, or removing one through the iterator,
 * throws. No row counts as manually ordered.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.youtrack.agile.sprint.Board

/** Swimlanes that follow from the board's settings: they are read, not added or removed one by one. */
abstract class ReadOnlySwimlanes(protected val board: Board) : AbstractMutableCollection<BoardRow>(), BoardSwimlanes {
    abstract val swimlanes: Collection<BoardRow>

    /**
     * The rows follow from the settings, so none of them take part in a manual order.
     */
    override val numberOfOrdered: Int get() = 0

    override val size: Int get() = swimlanes.size

    /**
     * The inherited removal methods go through this iterator, so they fail as soon as they reach
     * an element.
     */
    override fun iterator(): MutableIterator<BoardRow> {
        val rows = swimlanes.iterator()
        return object : MutableIterator<BoardRow> {
            override fun hasNext() = rows.hasNext()
            override fun next() = rows.next()
            override fun remove() = throw UnsupportedOperationException("The swimlanes follow from the board's settings")
        }
    }

    override fun add(element: BoardRow): Boolean = throw UnsupportedOperationException("The swimlanes follow from the board's settings")
}
