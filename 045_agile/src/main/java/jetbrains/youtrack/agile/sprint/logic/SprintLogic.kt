package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery

/** How the sprints of a board hold their issues. */
interface SprintLogic {
    /** Whether issues are put into sprints by hand (rather than by a field's value). */
    val isExplicit: Boolean

    val currentSprint: XdSprint?

    /** The order of a sprint's issues when the query gives none. */
    val sortProperties: Iterable<SortProperty>

    /**
     * The issues of one sprint.
     */
    fun getIssues(sprint: XdSprint): XdQuery<XdIssue>

    /** The issues of all sprints of the board. */
    fun getIssues(context: IContext): XdQuery<XdIssue>

    /**
     * The board's sprints that hold the issue; there may be several or none.
     */
    fun getIssueSprints(issue: XdIssue): XdQuery<XdSprint>

    fun matchesIssue(sprint: XdSprint, issue: XdIssue): Boolean

    /**
     * By default the context is ignored.
     */
    fun matchesIssue(sprint: XdSprint, issue: XdIssue, context: IContext): Boolean = matchesIssue(sprint, issue)

    /**
     * Puts the issue into the sprint by whatever the logic keeps: a link, or a field value.
     */
    fun addExplicitIssue(sprint: XdSprint, issue: XdIssue)

    /** Adjusts an issue just added to the sprint. */
    fun tweakAddedIssue(sprint: XdSprint, issue: XdIssue) {}

    /**
     * The reverse of addExplicitIssue.
     */
    fun removeIssue(sprint: XdSprint, issue: XdIssue)

    /**
     * Whether the user may move the issue between the board's sprints.
     */
    fun canChangeIssueSprint(issue: XdIssue, user: XdUser): Boolean
}
