/*
 * Board operations on sprints and columns: moving issues between swimlanes and columns, keeping
 * card and swimlane sort orders, storing per-user collapsed columns and hidden swimlanes, and
 * deciding when subtasks sit behind their parent's card. The four-argument moveIssue first changes
 * the row and column through the three-argument overload. It then places the card in the
 * XdStateSortOrder for that column and swimlane, creating that sort order on first use. Row
 * changes go through the board's swimlane settings logic. Column changes go through the state
 * field, via a state machine when the project has one.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.customfields.persistence.findProjectField

import javax.ws.rs.BadRequestException
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.database.exceptions.ConstraintsValidationException
import jetbrains.exodus.database.exceptions.UserConstraintValidationException
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.rest.agileProfileService
import jetbrains.youtrack.agile.sprint.cell.stateMachineProvider
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.gaprest.exception.LocalizedBadRequestException
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.parent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.contains

fun XdSprint.moveSwimlane(swimlaneId: Long, prevSwimlaneId: Long?) {
    // The sorted swimlane ids give move the full order in which to place swimlaneId relative to
    // prevSwimlaneId. Without swimlane settings the list is empty.
    swimlanesSortOrder.move(swimlaneId, prevSwimlaneId, agile.swimlaneSettings?.getSortedSwimlaneIds(this) ?: emptyList<Long>(), false)
}

fun XdSprint.addIssueToRow(issue: XdIssue, rowId: Long) {
    // An issue in no swimlane resolves to NO_SWIMLANE_ID, so moving an orphan to the orphan row
    // returns early at the next check.
    val currentRowId = agile.swimlaneSettings?.settingsLogic?.getSwimlaneId(issue, this) ?: XdSwimlaneSettings.NO_SWIMLANE_ID
    if (currentRowId == rowId) return
    if (rowId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        // A non-null message from the swimlane logic blocks the move and is thrown as a Bad
        // Request.
        agile.getMakeOrphanMessage(issue)?.let { throw BadRequestException(it) }

        makeOrphan(issue)
        return
    }

    // Moving into a real swimlane needs swimlanes shown, and the !! on the next line throws if
    // swimlane settings are absent.
    if (!agile.showSwimlanes) {
        throw LocalizedBadRequestException("BoardUtil.No_Swimlanes")
    }
    agile.swimlaneSettings!!.settingsLogic.addIssueToSwimlane(issue, rowId)
}

fun XdSprint.moveIssue(issue: XdIssue, swimlaneId: Long, column: XdAgileColumn, prevIssue: XdIssue?) {
    moveIssue(issue, swimlaneId, column)

    // A missing sort order for this column and swimlane pair is created and tied to this sprint
    // before the card is positioned.
    val stateSortOrder = getSortOrder(column, swimlaneId) ?: XdStateSortOrder.new {
        this.swimlaneId = swimlaneId
        this.state = column
        this.sprint = this@moveIssue
    }
    stateSortOrder.moveIssue(issue, prevIssue)
}

fun XdSprint.moveIssue(issue: XdIssue, swimlaneId: Long, column: XdAgileColumn) {
    if (agile.invalid) {
        throw LogicException("Agile is invalid.")
    }
    addIssueToRow(issue, swimlaneId)

    // Column work runs only when the issue's current state value is not among the column's values
    // for its project. A move within the same column therefore changes only the row and the order.
    if (!column.containsIssue(issue)) {
        val sprintField = agile.statePrototype!!.entity
        // Both checks throw before any field value is written.
        column.assertCanMoveIssue(issue)
        column.assertCanAddIssue(issue)
        // With a state machine, every column value for the project is handed to the provider;
        // otherwise addIssue writes the first value directly.
        if (stateMachineProvider.hasStateMachine(issue.project.entity, sprintField)) {
            stateMachineProvider.setValueWithStateMachine(issue.entity,
                    sprintField,
                    column.getValuesForIssueProject(issue).map { it.entity })
        } else {
            column.addIssue(issue)
        }
    }
}

private fun XdAgileColumn.assertCanAddIssue(issue: XdIssue) {
    val stateField = agile.statePrototype!!
    // The project must carry the column's state field, and that field must be updatable in this
    // issue; otherwise a localized Forbidden exception is thrown.
    val projectField = issue.project.findProjectField(stateField)
            ?: throw LocalizedForbiddenException("BoardUtil.No_column_field_in_project")
    if (!projectField.isAccessibleInIssue(Operation.UPDATE, issue)) {
        throw LocalizedForbiddenException("BoardUtil.Cant_edit_column", issue.idReadable)
    }
}

private fun XdAgileColumn.containsIssue(issue: XdIssue): Boolean {
    return getValuesForIssueProject(issue).contains(agile.statePrototype!!.getValue(issue))
}

fun XdAgileColumn.addIssue(issue: XdIssue) {
    // If the column has no values for the issue's project, firstOrNull passes null to setValue.
    agile.statePrototype!!.setValue(issue, getValuesForIssueProject(issue).firstOrNull())
}

/**
 * Collapse state is stored in the given user's agile profile, which defaults to the logged-in
 * user.
 */
fun XdAgileColumn.setCollapsed(user: XdUser = xdLoggedInUser, collapsed: Boolean) {
    agileProfileService.getProfile(user).setCollapsedColumn(this, collapsed)
}

fun XdAgileColumn.isCollapsed(user: XdUser = xdLoggedInUser): Boolean {
    return agileProfileService.getProfile(user).collapsedColumns.contains(this)
}

fun XdSprint.makeOrphan(issue: XdIssue) {
    if (!agile.showSwimlanes) return
    agile.swimlaneSettings?.apply {
        settingsLogic?.makeOrphan(this@makeOrphan, issue)
    }
}

fun XdAgile.getMakeOrphanMessage(issue: XdIssue): String? {
    if (!showSwimlanes) return null
    return swimlaneSettings?.settingsLogic?.getMakeOrphanMessage(issue)
}

fun XdSprint.isSwimlaneHidden(swimlaneId: Long, user: XdUser = xdLoggedInUser): Boolean {
    // A user with no stored settings sees nothing hidden. The orphan row counts as hidden only
    // while it is collapsed and swimlanes are enabled, and the return inside let exits the whole
    // function.
    return findSwimlaneSettings(user)?.let { settings ->
        if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
            return settings.orphansCollapsed && (agile.swimlaneSettings?.enabled ?: false)
        } else {
            settings.isSwimlaneHidden(swimlaneId)
        }
    } ?: false
}

fun XdSprint.setSwimlaneHidden(swimlaneId: Long, hidden: Boolean, user: XdUser = xdLoggedInUser) {
    // Settings are created for the user on first write. The orphan row is kept as its own
    // orphansCollapsed flag.
    val settings = findOrNewSwimlaneSettings(user)
    if (swimlaneId == XdSwimlaneSettings.NO_SWIMLANE_ID) {
        settings.orphansCollapsed = hidden
    } else {
        settings.setSwimlaneHidden(swimlaneId, hidden)
    }
}


@JvmName("copySortOrder")
fun XdSprint.copySortOrder(that: XdSprint) {
    that.swimlanesSortOrder.copyOrderFrom(swimlanesSortOrder)
    // Swimlane order is copied first. Then only the sort orders of unresolved columns are cloned:
    // with columns Open and a resolved Done, only Open's orders reach that.
    agile.columnSettings.asIterable().filter { !it.isResolved }.let { unresolvedColumns ->
        sortOrders.asIterable().forEach {
            if (unresolvedColumns.contains(it.state)) {
                it.cloneTo(that)
            }
        }
    }
}


// SUBTASKS

fun XdSprint.shouldSkipAsCardSubtask(
        issue: XdIssue,
        filter: (XdIssue) -> Boolean,
        swimlaneSettingsLogic: SwimlaneSettingsLogic
): Boolean {
    // Subtasks are skipped only when the board hides card subtasks and the parent is itself a card
    // in this sprint.
    if (!agile.hideSubtasksOfCards) return false
    return isSprintCard(issue.parent, filter, swimlaneSettingsLogic)
}

fun XdSprint.shouldSkipAsCardSubtaskForParent(
        parent: XdIssue,
        sprintLogic: SprintLogic,
        swimlaneSettingsLogic: SwimlaneSettingsLogic
): Boolean {
    if (!agile.hideSubtasksOfCards) return false
    return isSprintCard(parent, { sprintLogic.matchesIssue(this, it) }, swimlaneSettingsLogic)
}

/**
 * A parent counts as a card when it exists, passes the filter and is not itself a swimlane; a null
 * parent never does.
 */
private fun isSprintCard(
        parent: XdIssue?,
        filter: (XdIssue) -> Boolean,
        swimlaneSettingsLogic: SwimlaneSettingsLogic
): Boolean =
        parent != null &&
                filter(parent) &&
                !swimlaneSettingsLogic.isSwimlane(parent)

/**
 * The message and this entity are wrapped in a UserConstraintValidationException inside a
 * ConstraintsValidationException, which is returned, not thrown.
 */
fun XdEntity.constrainsValidationException(message: String): ConstraintsValidationException {
    return ConstraintsValidationException(UserConstraintValidationException(message, entity))
}
