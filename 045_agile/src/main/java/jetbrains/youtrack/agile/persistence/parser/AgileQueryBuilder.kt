package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.parser.SearchQueryBuilder

/** Writes searches that also name boards. */
class AgileQueryBuilder : DelegatingQueryBuilder(SearchQueryBuilder()) {
    /** "has: {Board X}" (the issues on the board's sprints), or with [positive] false "has: -{Board X}". */
    fun appendHasBoard(boardName: String, positive: Boolean): AgileQueryBuilder = apply {
        // Both branches name the board as "Board <name>", the same text as the board's search
        // field.
        if (positive) appendPositiveHas(getBoardPresentation(boardName)) else appendNegativeHas(getBoardPresentation(boardName))
    }
}
