/*
 * Query node for the board sprint field: it supplies the suggestion text, and it checks read and
 * write access, all gated on READ access to the board. Write access also needs every selected
 * project to belong to the board and a valid board status, reused from the transaction's user
 * objects. Finally the board must allow changing the sprint of the selected issues.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.charisma.smartui.parser.filterCreator.BaseFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.ReadableFieldNode
import jetbrains.charisma.smartui.parser.filterCreator.WriteableFieldNode
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.AgileStatus
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.gaprest.persistentEntityStore
import kotlinx.dnq.toXd

open class BoardSprintFieldNode(field: BoardSprintField,
                                alias: FieldAlias,
                                matchingStart: Int) : BaseFieldNode(field, alias, matchingStart), WriteableFieldNode, ReadableFieldNode {

    override val field
        get() = super.field as BoardSprintField

    override fun getSuggestionDescription(): String =
            localizer.localizedMsgInServerLocale("BoardSprintFieldNode.by_sprints_of_board_{0}", field.agile.name)

    override fun getSuggestion(matching: String?, completionStart: Int, completionEnd: Int, description: String?): Suggestion? =
            field.agile.isAccessible(Operation.READ).takeIf { it }?.let {
                super.getSuggestion(matching, completionStart, completionEnd, description)
            }

    override fun isReadAccessibleInProjects(contextProjects: Collection<Entity>?): Boolean {
        val agile = field.agile
        if (!agile.isAccessible(Operation.READ)) return false

        // A null or empty project list counts as accessible; otherwise one shared project is
        // enough, e.g. board {A,B} and context {B,C} intersect in {B}, giving true.
        return contextProjects.isNullOrEmpty() ||
                contextProjects.intersect<Entity?>(agile.projects.entityIterable).isNotEmpty()
    }

    override fun isWriteAccessibleInProjects(context: IContext): Boolean {
        val agile = field.agile
        val contextProjects = context.selectedProjects.toList()

        // Every selected project must be on the board, e.g. board {A,B} with selection {A,C}
        // fails; an empty selection passes containsAll.
        if (agile.projects.entityIterable.toSet().containsAll(contextProjects).not()) return false
        if (agile.isAccessible(Operation.READ).not()) return false

        // the agile status is cached per transaction
        val key = "agile[${agile.entityId}].status"
        // The key includes the entity id, so each board has its own slot; a null status is not
        // stored and is recomputed on each call, and without a transaction it is always read
        // directly.
        val txn = persistentEntityStore.currentTransaction?.environmentTransaction
        val status = if (txn != null) {
            txn.getUserObject(key) as AgileStatus? ?: run {
                val result = agile.status
                if (result != null) txn.setUserObject(key, result)
                result
            }
        } else agile.status
        if (status?.isValid != true) return false

        // The last check is whether the board permits changing the sprint of the selected issues,
        // evaluated through allSelectedIssues.
        return context.allSelectedIssues { agile.canChangeIssueSprint(it.toXd()) }
    }
}
