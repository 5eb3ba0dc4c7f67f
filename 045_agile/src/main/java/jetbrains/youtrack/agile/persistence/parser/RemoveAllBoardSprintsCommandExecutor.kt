/*
 * Removes an issue from every sprint of the board that a BoardSprintField belongs to, and names
 * that board in its localized presentation.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.gaprest.db.util.asIterable
import kotlinx.dnq.toXd

class RemoveAllBoardSprintsCommandExecutor(private val boardSprintField: BoardSprintField) : ICommandExecutor {
    override fun execute(issue: Entity) {
        val logic = boardSprintField.agile.sprintLogic
        // Every sprint of the board goes to tryRemoveIssue, whatever sprints the issue is actually
        // in; the sprint logic is fetched once before the loop.
        for (sprint in boardSprintField.agile.sprints.asIterable()) {
            logic.tryRemoveIssue(sprint, issue.toXd())
        }
    }

    override val debugDescription: String
        get() = "remove issue from all sprints"

    override val presentation: String
        get() = localizer.localizedMsgInServerLocale("RemoveAllBoardSprintsCommandExecutor.Remove_issue_from_board_{0}", boardSprintField.agile.name)

    override val isTailCommand: Boolean
        get() = false

    /**
     * The executor reports the board sprint field it was built with.
     */
    override val field: IField
        get() = boardSprintField
}
