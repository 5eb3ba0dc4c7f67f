/*
 * Gives issue event categories defaults: a category takes any event whose target is an issue, and
 * reads targets as issues.
 */
package jetbrains.youtrack.event.category.issue

import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.asIssue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssue

/** A category of changes of issues. */
interface IssueEventCategory : EventCategory {
    override fun match(e: Event): Boolean = e.target.type == XdIssue.entityType

    fun wrapTarget(target: Entity): Issue = target.asIssue

    /**
     * This is the same type name that match compares targets against.
     */
    fun getEntityType(): String = XdIssue.entityType
}
