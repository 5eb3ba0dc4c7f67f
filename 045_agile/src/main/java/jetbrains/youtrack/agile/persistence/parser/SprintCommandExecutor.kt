/*
 * Adds an issue to one sprint, or removes it for the remove command, and builds the HTML text
 * shown for that command.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IField
import kotlinx.dnq.toXd

class SprintCommandExecutor(private val sprint: XdSprint, private val command: PredefinedCommandType?) : ICommandExecutor {
    override fun execute(issue: Entity) {
        // Only remove takes the issue out; every other command, including null, adds it to the
        // sprint.
        if (command == PredefinedCommandType.remove) {
            sprint.removeIssue(issue.toXd())
        } else {
            sprint.addIssue(issue.toXd())
        }
    }

    override val debugDescription: String
        get() = sprint.name

    override val presentation: String
        get() = (command?.name ?: localizer.localizedMsgInServerLocale("SprintCommandExecutor.Set"))
            .let {
                // With sprints disabled on the board, the text names the board; otherwise it names
                // the sprint. Both names are wrapped in a bold span, so the result is HTML.
                if (sprint.agile.disableSprints) {
                    localizer.localizedMsgInServerLocale("SprintCommandExecutor.{0}_board_{1}", it, "<span class=\"bold\">${sprint.agile.name}</span>")
                } else {
                    localizer.localizedMsgInServerLocale("SprintCommandExecutor.{0}_sprint_{1}", it, "<span class=\"bold\">${sprint.name}</span>")
                }
            }

    override val isTailCommand: Boolean
        get() = false

    /**
     * This command reports no field.
     */
    override val field: IField?
        get() = null

}
