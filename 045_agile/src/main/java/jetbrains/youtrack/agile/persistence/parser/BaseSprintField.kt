package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.agile.plugin.issueBoardsProvider
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.toXd

/** The name of the search field of a board's sprints. */
fun getBoardPresentation(boardName: String?) = "Board $boardName"

/** A search and command field whose values are sprints, found by their names in the SPRINT prefix tree. */
abstract class BaseSprintField(name: String, aliasMask: Int = FieldAlias.ALL) : BaseField(name, aliasMask) {
    /**
     * Values are found only in the SPRINT tree, where sprint keywords are installed.
     */
    override val valueTrees: List<String> get() = listOf(SprintPrefixTreeCreator.SPRINT)

    /**
     * Only sprint values filter. Any other value gives null rather than an empty result, and a
     * removed sprint, like a missing one, also gives null.
     */
    override fun filter(value: IFieldValue<*>, context: IContext, me: Entity?): Iterable<Entity>? =
            if (value is SprintFieldValue) filter(value.fieldValue, context)?.entityIterable else null

    /** The issues of the sprint; null without a sprint. */
    fun filter(sprint: XdSprint?, context: IContext): XdQuery<XdIssue>? =
            sprint?.takeUnless { it.isRemoved }?.let { it.agile.sprintLogic.getIssues(it) }

    /** The sprints the issue is in, on every board. */
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> =
            issueBoardsProvider.getIssueSprints(issue).mapNotNull { SprintFieldValue.findKeyWord(it.toXd()) }
}

/** Takes the issue out of the sprint when it is there. */
fun SprintLogic.tryRemoveIssue(sprint: XdSprint, issue: XdIssue) {
    // The match is checked first, so removeIssue is never called for an issue outside the sprint.
    if (matchesIssue(sprint, issue)) sprint.removeIssue(issue)
}
