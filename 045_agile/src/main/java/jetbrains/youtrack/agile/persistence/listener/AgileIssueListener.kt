/*
 * Adjusts an issue's sprint membership before workflows run for it. If its project changed, the
 * issue is removed from sprints whose board no longer covers the new project. Then, for a newly
 * reported issue or a project change, it is offered to the default sprints of boards covering its
 * project. The project check must run first, because its result decides whether default sprints
 * are considered at all.
 */
package jetbrains.youtrack.agile.persistence.listener

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.api.workflow.configuration.BeforeWorkflowListener
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.toXd
import kotlinx.dnq.util.hasChanges
import org.springframework.stereotype.Component

@Component
class AgileIssueListener : BeforeWorkflowListener {

    /**
     * Returns true whenever the project changed, even if no sprint was dropped, so the
     * default-sprint step also runs for moves that keep every sprint.
     */
    private fun handleProjectChange(issue: XdIssue): Boolean {
        if (issue.hasChanges(XdIssue::project)) {
            // The filter builds a complete list before anything is removed, so removals don't
            // disturb the sprints being iterated.
            val destination = issue.sprints.asIterable().filter { sprint ->
                !sprint.agile.projects.contains(issue.project)
            }
            destination.forEach {
                it.issues.remove(issue)
            }
            return true
        }
        return false
    }

    override fun onBeforeWorkflowExecuted(issue: Entity) {
        val xdIssue = issue.toXd<XdIssue>()
        val projectChanged = handleProjectChange(xdIssue)
        handleDefaultSprints(xdIssue, projectChanged)
    }

    private fun handleDefaultSprints(issue: XdIssue, projectChanged: Boolean) {
        if (issue.becomesReported || projectChanged) {
            val agileSprints = agileCache.getDefaultSprints(issue.project)

            // Boards the issue is already on, computed lazily on the first default sprint
            var agiles: MutableSet<XdAgile>? = null
            agileSprints.forEach { agileSprint ->
                if (agiles == null) {
                    agiles = issue.sprints.mapDistinct(XdSprint::agile).asIterable().toHashSet()
                }
                val agile = agileSprint.agile
                // Boards that already hold the issue in any sprint are skipped, so this step adds
                // no second sprint on the same board.
                if (!agiles!!.contains(agile)) {
                    // An issue that the board's swimlane logic treats as a swimlane is added
                    // without a column check; any other issue needs its state to match a column.
                    if (agile.swimlaneSettingsLogic.isSwimlane(issue)) {
                        agileSprint.addIssue(issue)
                    } else {
                        val query = agile.columnSettings
                        // Names are compared lowercased, so a state named "Open" matches a column
                        // value named "open".
                        val agileColumnNames = query.flatMapDistinct(XdAgileColumn::fieldValues).asIterable().map { it.name!!.toLowerCase() }.toSet()

                        // Only the first value of the board's state field is used. If there is no
                        // state prototype, no value, or the value is not an XdField, the issue is
                        // not added.
                        val stateField = agile.statePrototype?.getValues(issue)?.firstOrNull() as? XdField
                        if (stateField != null) {
                            val issueState = stateField.name!!.toLowerCase()
                            if (agileColumnNames.contains(issueState)) {
                                agileSprint.addIssue(issue)
                            }
                        }
                    }
                }
            }
        }
    }
}
