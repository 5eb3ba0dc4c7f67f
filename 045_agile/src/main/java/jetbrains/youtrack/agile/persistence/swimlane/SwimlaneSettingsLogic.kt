/*
 * Defines what a board's swimlane mode provides: mapping issues to board rows (swimlanes, tasks,
 * orphans), filtering issue queries for orphans and swimlanes, and deciding which create and
 * convert operations are allowed. The defaults describe a mode with no swimlane issues: the filter
 * rejects every issue, asSwimlane yields null and makeSwimlane throws.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.getUnusedValueForProject
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

interface SwimlaneSettingsLogic {
    /**
     * The default filter returns false for every issue, so no issue counts as a swimlane.
     */
    val swimlaneFilter: ((XdIssue) -> Boolean)
        get() = {false}
    val settings: XdSwimlaneSettings?

    fun asSwimlane(issue: XdIssue, sprint: XdSprint, taskFilter: Iterable<Entity>?): BoardRow? = null
    /**
     * Modes that cannot turn an issue into a swimlane keep this default, which reports a localized
     * error.
     */
    fun makeSwimlane(issue: XdIssue) {
        throw UnsupportedOperationException(Localization.cantMakeSwimlane())
    }
    fun makeTask(issue: XdIssue) {}
    fun makeOrphan(sprint: XdSprint, issue: XdIssue)
    fun getMakeOrphanMessage(issue: XdIssue): String?
    fun isSwimlane(issue: XdIssue) = false
    fun canCreateSwimlaneIssue() = false
    fun canCreateSwimlaneIssueInProject(entity: XdProject) = false
    fun canCreateTaskInProject(project: XdProject) = true
    fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue>
    /**
     * When isSwimlane is true the default returns an empty query; otherwise the query passes
     * through unchanged.
     */
    fun filterSwimlanes(issues: XdQuery<XdIssue>, isSwimlane: Boolean) =
        if (isSwimlane) emptyQuery(XdIssue) else issues

    fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow

    fun getSwimlanes(board: Board) : BoardSwimlanes

    fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow>

    /**
     * An empty list is the default, which reports no configuration problems.
     */
    val configurationErrors: Collection<String>
        get() = emptyList<String>()

    // A required field needs a value left over for the orphans swimlane
    fun getUsedValuesMessage(field: XdProjectCustomField, issue: XdIssue): String?{
        // A field that may stay empty, or a mode without settings, never blocks orphan cards.
        if (field.canBeEmpty || settings == null)
            return null;
        // Null settings values count as an empty list; the message is returned only when
        // getUnusedValueForProject finds no free value.
        return if (field.getUnusedValueForProject(settings?.stringValues ?: emptyList()) == null)
            localizer.localizedMsg("SwimlaneSettings.The_board_settings_do_not_let_you_add_cards_to_the_orphans_swimlane_All_of_the_available_values_that_are_stored_in_the_{0}_field_are_used_as_swimlanes_on_the_board_Add_the_card_to_a_swimlane_or_modify_the_swimlane_settings_for_the_board",
                    field.prototype.presentation) else null
    }

    fun addIssueToSwimlane(issue: XdIssue, swimlaneId: Long)

    fun getSwimlaneId(issue: XdIssue, sprint: XdSprint): Long
}
