/*
 * Base class for sprint logic that picks an agile board's current sprint from its non-archived
 * sprints, using the clock time at each read.
 */
package jetbrains.youtrack.agile.sprint.logic

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint

import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query
import kotlinx.dnq.query.sortedBy

internal abstract class AbstractSprintLogic(protected val agile: XdAgile) : SprintLogic {

    override val currentSprint: XdSprint?
        get() {
            val now = System.currentTimeMillis()
            val sprints = agile.sprints
            val notArchived = sprints.query(XdSprint::archived ne true)
            val notFinishedSprints = notArchived.query(XdSprint::finish gt now)
            // Returns the earliest-starting sprint that finishes after now. If no such sprint
            // exists, it returns the latest-finishing sprint; for example, with finishes at 10 and
            // 20 and now at 30, it picks the one finishing at 20. Returns null when no sprint is
            // non-archived.
            return notFinishedSprints.sortedBy(XdSprint::start).firstOrNull()
                    ?: notArchived.sortedBy(XdSprint::finish, ascending = false).firstOrNull()
        }
}
