/*
 * A single-value sprint field for the query parser. It accepts a sprint value only if the user can
 * read the sprint's board and the board shares a project with any given projects. It matches an
 * issue by asking the board's sprint logic. While matching, the board is pushed onto the context
 * as an enclosing issue folder and popped afterwards. The guard on that stack makes a board
 * already being evaluated fail to match instead of being entered again.
 */
package jetbrains.youtrack.agile.persistence.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.status
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.toXd

class SprintAloneField(name: String) : BaseSprintField(name) {

    override val isMultivalue: Boolean
        get() = false

    override fun acceptsFieldValue(context: IContext, activity: IContext.Activity?,
                                   projects: Collection<Entity>?, value: IFieldValue<*>): Boolean {
        if (value !is SprintFieldValue) return false
        val sprint = value.fieldValue
        // A null or empty projects collection means no project restriction. Otherwise the board's
        // projects are intersected with the given ones: a board in {A, B} is accepted for {B} and
        // rejected for {C}.
        return sprint.agile.isAccessible(Operation.READ) && (
                projects == null || projects.isEmpty() || (sprint.agile.projects intersect projects.asQuery(XdProject)).isNotEmpty())
    }

    public
    override fun matchesIssue(issue: Entity, value: IFieldValue<*>?, context: IContext, me: Entity?): Boolean {
        if (value !is SprintFieldValue) return false
        val sprint = value.fieldValue
        val agile = sprint.agile
        // A board whose status is not valid, or one already on the context's enclosing-folder
        // stack, yields false without calling the sprint logic.
        if (agile.status.isValid && !context.isEncloseByIssueFolder(agile.entity)) {
            context.pushEnclosingIssueFolder(agile.entity)
            // The pop runs in also after matchesIssue returns, keeping the push and pop paired
            // around the call while the result is passed back unchanged.
            return agile.sprintLogic.matchesIssue(sprint, issue.toXd(), context).also {
                context.popEnclosingIssueFolder(agile.entity)
            }
        }
        return false
    }
}
