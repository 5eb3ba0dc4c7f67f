/*
 * Wraps one XdSprint as a parser field value whose display name is the sprint name, and keeps
 * archived sprints out of suggestions. It also builds SprintCommandExecutor instances, and
 * canCreateExecutor decides when that is allowed. The board's access, sprint settings, status,
 * sprint membership and project scope are all checked there. The companion findKeyWord looks the
 * sprint up by name in the "SPRINT" prefix tree.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.prefixTrees
import jetbrains.charisma.parser.filter.EntityFieldValue
import jetbrains.charisma.parser.filter.findKeyWord
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.api.commands.ICommandExecutor
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.ICommandList
import jetbrains.youtrack.api.commands.ICommandParserPredicate
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation

import kotlinx.dnq.query.asSequence

class SprintFieldValue(sprint: XdSprint, matchingStart: Int) : EntityFieldValue<XdSprint>(sprint, sprint.name, localizer.localizedMsgInServerLocale("SprintFieldValue.Sprints"), matchingStart), ICommandExecutorFactory {
    /**
     * The archived flag is read once at construction, so a later archive change only shows once
     * the value is rebuilt, which SprintsInstaller.requiresUpdate triggers.
     */
    private val archived = sprint.archived

    override fun shouldSuggest(): Boolean = super.shouldSuggest() && !archived

    val aloneField: IField?
        get() = sprintFieldType.aloneField

    override fun canCreateExecutor(predicate: ICommandParserPredicate): Boolean {
        val field = predicate.field as? BoardSprintField ?: return false
        val agile = field.agile
        // The final "?: false" covers a sprint that is not on the predicate's board. Such a value
        // yields no executor even when every other check passes.
        return agile.isAccessible(Operation.READ) && !agile.disableSprints && agile.status.isValid &&
            agile.sprints.asSequence().find { it == fieldValue }?.let { sprint ->
                val projects = agile.projects.entityIterable
                // every selected project must belong to the sprint's board
                !sprint.archived && predicate.context.allSelectedProjects { it in projects }
            } ?: false
    }

    override fun create(commandList: ICommandList, commandType: PredefinedCommandType?, field: IField?, ctx: IContext): ICommandExecutor? {
        // Only the wrapped sprint and the command type reach the executor; commandList, field and
        // ctx are not used.
        return SprintCommandExecutor(fieldValue, commandType)
    }

    companion object {
        fun findKeyWord(value: XdSprint): IFieldValue<*>? {
            return findKeyWord(prefixTrees, SprintFieldValue::class.java, value.name, "SPRINT", value)
        }
    }
}
