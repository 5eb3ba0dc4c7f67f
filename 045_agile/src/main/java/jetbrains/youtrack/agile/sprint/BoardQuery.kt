package jetbrains.youtrack.agile.sprint

import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue

/** The query that narrows a board's issues, as the request gives it. */
fun query(): String? = gapRequest?.getParameter(Board.QUERY_PARAM_NAME)

/** A filter that takes no issue. */
val nop: (XdIssue) -> Boolean = { false }
