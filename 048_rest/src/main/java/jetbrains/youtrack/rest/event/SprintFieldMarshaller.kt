package jetbrains.youtrack.rest.event

import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.rest.issue.beans.IssueField
import jetbrains.youtrack.rest.issue.beans.SprintField
import jetbrains.youtrack.rest.issue.beans.SprintFieldValue
import org.springframework.stereotype.Component

/**
 * Gives the "sprint" field of an issue: the sprints of the agile boards the issue is on. Boards
 * register how they find an issue's sprints; with none, or no sprint, the issue has no such field.
 */
@Component("sprintFieldMarshaller")
class SprintFieldMarshaller {
    /**
     * Finders run in the order they were added.
     */
    private val sprintFinders = ArrayList<(XdIssue) -> List<SprintFieldValue>>()

    fun addSprintFinder(finder: (XdIssue) -> List<SprintFieldValue>) {
        sprintFinders += finder
    }

    fun marshall(issue: XdIssue): IssueField? {
        // Sprints from every finder are joined in the order the finders were added; duplicates are
        // kept.
        val sprints = sprintFinders.flatMap { it(issue) }
        // Null rather than an empty field, so an issue with no sprint has no sprint field at all.
        return if (sprints.isEmpty()) null else SprintField(sprints)
    }
}
