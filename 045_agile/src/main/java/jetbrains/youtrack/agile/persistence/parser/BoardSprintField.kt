/*
 * Exposes one agile board's sprints as a multivalue query and command field, answering each
 * request from the board held in `agile`, mostly through its `sprintLogic`, or from
 * `BaseSprintField`. Issue matching, has-field matching and has-field filtering share one guard.
 * They run only when the board status is valid and the board is not already on the context's
 * enclosing-issue-folder stack. They push the board before evaluating and pop it once the result
 * is computed. Commands add an issue to the current sprint or remove it from every sprint of the
 * board.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.keyword.PresetCommandExecutorFactory
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.api.commands.ICommandExecutorFactory
import jetbrains.youtrack.api.commands.PredefinedCommandType
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IContext.Activity
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd

/**
 * With sprints disabled, the field offers only the four alias flags in ALIAS_MASK_NO_SPRINTS
 * instead of FieldAlias.ALL.
 */
open class BoardSprintField(val agile: XdAgile) : BaseSprintField(getBoardPresentation(agile.name),
        if (agile.disableSprints) ALIAS_MASK_NO_SPRINTS else FieldAlias.ALL) {

    companion object {
        protected val ALIAS_MASK_NO_SPRINTS = AliasFlag.toMask(
                AliasFlag.COMMAND,
                AliasFlag.HAS,
                AliasFlag.SORT,
                AliasFlag.PRESENTATION)
    }

    override val isMultivalue: Boolean
        get() = true

    override fun createNode(alias: FieldAlias, matchingStart: Int) = BoardSprintFieldNode(this, alias, matchingStart)

    /**
     * A current-sprint value is resolved to the board's current sprint when the query runs; a null
     * result from the sprint overload stays null through the safe call.
     */
    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity>? =
            if (value is CurrentSprintFieldValue) {
                filter(agile.sprintLogic.currentSprint, context)?.entityIterable
            } else
                super.filter(value, context, me)

    override fun matchesCommandType(commandType: PredefinedCommandType?): Boolean {
        // A null command type is rejected outright on boards with sprints disabled; every other
        // case is left to the base class.
        return if (commandType == null && agile.disableSprints)
            false
        else
            super.matchesCommandType(commandType)
    }

    /**
     * A concrete sprint is accepted only if it is not removed, belongs to this board and the board
     * is readable; default and current values need the board to have such a sprint, and any other
     * value kind is rejected.
     */
    override fun acceptsFieldValue(context: IContext,
                                   activity: Activity?,
                                   projects: Collection<Entity>?,
                                   value: IFieldValue<*>): Boolean =
            when (value) {
                is SprintFieldValue -> {
                    val sprint = value.fieldValue

                    sprint.isRemoved.not() && sprint.agile == agile && agile.isAccessible(Operation.READ)
                }
                is DefaultSprintFieldValue -> agile.defaultSprint != null
                is CurrentSprintFieldValue -> agile.sprintLogic.currentSprint != null
                else -> false
            }

    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> =
            agile.sprintLogic.getIssueSprints(issue.toXd()).asIterable().map {
                // Each sprint of the issue must map back to a keyword value; one without a keyword
                // aborts the whole call with an exception.
                SprintFieldValue.findKeyWord(it) ?: throw RuntimeException("Could find sprint field value $it")
            }

    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?) =
            if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
                context.pushEnclosingIssueFolder(agile.entity)
                // A null or removed sprint yields false through the short-circuit, without asking
                // the sprint logic.
                val sprint: XdSprint? = when (value) {
                    is SprintFieldValue -> value.fieldValue
                    is DefaultSprintFieldValue -> agile.defaultSprint
                    is CurrentSprintFieldValue -> agile.sprintLogic.currentSprint
                    else -> null
                }

                ((sprint?.isRemoved == false) && agile.sprintLogic.matchesIssue(sprint, issue.toXd(), context)).apply {
                    // The pop runs after the boolean is computed, so the board stays on the stack
                    // for the whole sprint check.
                    context.popEnclosingIssueFolder(agile.entity)
                }

            } else false

    /**
     * True when any sprint of the board matches the issue; when the guard fails this returns
     * false, not null.
     */
    override fun matchesHasField(issue: Entity, context: IContext, me: Entity): Boolean? =
            if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
                context.pushEnclosingIssueFolder(agile.entity)
                val sprintLogic = agile.sprintLogic
                agile.sprints.asIterable().any {
                    sprintLogic.matchesIssue(it, issue.toXd(), context)
                }.apply {
                    context.popEnclosingIssueFolder(agile.entity)
                }
            } else false

    override fun addHasField(issue: Entity, pos: Boolean): Boolean {
        val xdIssue = issue.toXd<XdIssue>()

        // Adding works only for boards with explicit sprint logic and a current sprint; otherwise
        // false is returned and nothing changes.
        if (pos) {
            val sprintLogic = agile.sprintLogic
            if (sprintLogic.isExplicit.not())
                return false

            val currentSprint = sprintLogic.currentSprint
                    ?: return false

            sprintLogic.addExplicitIssue(currentSprint, xdIssue)
        } else {
            // Removal clears the issue from every sprint of the board and always reports true.
            agile.sprints.asIterable().forEach { sprint ->
                sprint.removeIssue(xdIssue)
            }
        }
        return true
    }

    override fun filterHasField(context: IContext, me: Entity): Iterable<Entity>? =
            if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
                context.pushEnclosingIssueFolder(agile.entity)
                agile.sprintLogic.getIssues(context).entityIterable.apply { context.popEnclosingIssueFolder(agile.entity) }
            } else null

    override fun getAddValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? =
            agile.sprintLogic.currentSprint?.let {
                PresetCommandExecutorFactory(CurrentSprintCommandExecutor(it, PredefinedCommandType.add))
            }

    override fun getRemoveValueCommandExecutorFactory(context: IContext): ICommandExecutorFactory? =
            PresetCommandExecutorFactory(RemoveAllBoardSprintsCommandExecutor(this))
}
