package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.IssueSwimlane
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.agile.sprint.row.ReadOnlySwimlanes
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.parent
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains

/**
 * Issue swimlanes: an issue with one of the settings' values in their field is a swimlane; the other issues of the
 * sprint are in the row of their parent when it is a swimlane of the sprint, else in the orphan row.
 */
class IssueBasedSettingsLogic(override val settings: XdIssueBasedSwimlaneSettings) : SwimlaneSettingsLogic {
    /**
     * Only XdField values give a name; with no field, or other kinds of values, the list is empty
     * and the issue is no swimlane.
     */
    private fun valueNames(issue: XdIssue): List<String> = settings.field?.getValues(issue)?.mapNotNull { (it as? XdField)?.name } ?: emptyList()

    override val swimlaneFilter: (XdIssue) -> Boolean
        get() {
            // The settings' values are read once, when the filter is built; a filter kept after
            // they change still uses the old set.
            val values = settings.stringValues.toSet()
            return { issue -> valueNames(issue).any { it in values } }
        }

    override fun isSwimlane(issue: XdIssue): Boolean = swimlaneFilter(issue)

    override fun filterSwimlanes(issues: XdQuery<XdIssue>, isSwimlane: Boolean): XdQuery<XdIssue> {
        val filter = swimlaneFilter
        // With isSwimlane true the swimlane issues are kept, with false the others; one filter
        // serves the whole query.
        return issues.asSequence().filter { filter(it) == isSwimlane }.toList().asQuery(XdIssue)
    }

    /** The sprint's swimlane issue that holds the issue as a subtask; null when there is none. */
    private fun swimlaneOf(issue: XdIssue, sprint: XdSprint): XdIssue? =
            issue.parent?.takeIf { isSwimlane(it) && sprint.agile.sprintLogic.matchesIssue(sprint, it) }

    override fun makeSwimlane(issue: XdIssue) {
        // With no values in the settings nothing is changed; otherwise the first value is set.
        setValue(issue, settings.stringValues.firstOrNull() ?: return)
    }

    override fun makeTask(issue: XdIssue) {
        val values = settings.stringValues.toSet()
        // Nothing happens when the field is not a bundle field of the issue's project.
        val bundle = (settings.field?.let { issue.project.findProjectField(it) } as? XdBundleProjectCustomField)?.bundle ?: return
        // Sets the first bundle value, in the bundle's sort order, that is not a swimlane value;
        // if every value is one, nothing is set.
        bundle.sortedValues.firstOrNull { it.name !in values }?.let { settings.field!!.setValues(issue, listOf(it)) }
    }

    private fun setValue(issue: XdIssue, name: String) {
        val field = settings.field ?: return
        val value = (issue.project.findProjectField(field) as? XdBundleProjectCustomField)?.bundle?.findValue(name) ?: return
        field.setValues(issue, listOf(value))
    }

    /**
     * Needs both a field and at least one value, since makeSwimlane sets the first value.
     */
    override fun canCreateSwimlaneIssue(): Boolean = settings.field != null && settings.stringValues.any()

    /**
     * The project must have the settings' field, or its issues can't be given the swimlane value.
     */
    override fun canCreateSwimlaneIssueInProject(entity: XdProject): Boolean = settings.field?.let { entity.findProjectField(it) } != null

    /** Takes the issue out of its swimlane: it is no longer a subtask of the swimlane issue. */
    override fun makeOrphan(sprint: XdSprint, issue: XdIssue) {
        val swimlane = swimlaneOf(issue, sprint) ?: return
        // Deletes only subtask links from this swimlane to the issue; links to other issues stay.
        XdIssueLink.all().asSequence().filter { it.prototype.name == SUBTASK && it.source == swimlane && it.target == issue }.toList().forEach { it.delete() }
    }

    override fun getMakeOrphanMessage(issue: XdIssue): String? = null

    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> =
            issues.asSequence().filter { !isSwimlane(it) && swimlaneOf(it, sprint) == null }.toList().asQuery(XdIssue)

    /**
     * A swimlane row only when the parent is a swimlane and in this sprint; otherwise the orphan
     * row.
     */
    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow = swimlaneOf(issue, sprint)?.let { IssueSwimlane(it, sprint, null) } ?: OrphanRow(sprint)

    override fun getSwimlanes(board: Board): BoardSwimlanes = object : ReadOnlySwimlanes(board) {
        // made once, so that the cells that the board gives each row stay with it
        override val swimlanes: Collection<BoardRow> by lazy(LazyThreadSafetyMode.NONE) {
            // The board must have a sprint here.
            val sprint = board.sprint!!.xdEntity
            filterSwimlanes(sprint.agile.sprintLogic.getIssues(sprint), true).asSequence().map { IssueSwimlane(it, sprint, board) }.toList()
        }
    }

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = EntitySortOrder()

    /** Makes the issue a subtask of the swimlane issue with the local id. */
    override fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long) {
        // Looks up the swimlane by local id among all issues; an unknown id leaves the issue
        // unchanged.
        val swimlane = XdIssue.all().asSequence().firstOrNull { it.entityId.localId == swimlaneId } ?: return
        // Already under this swimlane: the links are left as they are.
        if (issue.parent == swimlane) return
        // Every subtask link to the issue goes first, so the swimlane ends up as its only parent.
        XdIssueLink.all().asSequence().filter { it.prototype.name == SUBTASK && it.target == issue }.toList().forEach { it.delete() }
        // When no link type has this name, no link is made and the issue is left without a parent.
        XdIssueLinkPrototype.find(SUBTASK)?.link(swimlane, issue)
    }

    /**
     * Issues not under a swimlane of the sprint get NO_SWIMLANE_ID.
     */
    override fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long =
            swimlaneOf(issue, sprint)?.entityId?.localId ?: XdSwimlaneSettings.NO_SWIMLANE_ID

    companion object {
        /**
         * Subtask links are found by this link type name only.
         */
        private const val SUBTASK = "Subtask"
    }
}
