package jetbrains.youtrack.agile.persistence.listener

import jetbrains.youtrack.agile.persistence.agileUsages
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Service

/** Keeps the issues of the sprints of boards whose sprints follow a field (the sync field) in step with the issues' values of that field. */
@Service
class SprintSyncFieldListener : AgileEntityListener<XdIssue> {

    override val entityType: XdEntityType<XdIssue> = XdIssue

    /**
     * Runs before constraints are checked, so sprint membership is already set when they run.
     */
    override fun addedSyncBeforeConstraints(added: XdIssue) = sync(added)

    override fun updatedSyncBeforeConstraints(old: XdIssue, current: XdIssue) = sync(current)

    private fun sync(issue: XdIssue) {
        // Only boards of the issue's project that have a sync field are touched; other boards keep
        // sprints as set by hand.
        issue.project.agileUsages.asSequence().filter { it.sprintSyncField != null }.forEach { agile ->
            val logic = agile.sprintLogic
            // Every sprint is checked: the issue joins each sprint it matches and leaves each it
            // does not, so a changed value moves it.
            agile.sprints.asSequence().forEach { if (logic.matchesIssue(it, issue)) it.issues.add(issue) else it.issues.remove(issue) }
        }
    }
}
