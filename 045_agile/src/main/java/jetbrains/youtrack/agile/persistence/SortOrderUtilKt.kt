/*
 * Gives a sprint's unpermissioned reported issues, narrowed by the column's filterIssues.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery

fun XdSprint.getUnsecuredSortedByIdIssues(column: XdAgileColumn): XdQuery<XdIssue> = column
        .filterIssues(getReportedIssues())
