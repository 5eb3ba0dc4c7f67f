/*
 * Event category "SPRINT" that claims issue events whose member name starts with "_sprints". It
 * builds the proxy event, activity item and adapter for them. Target wrapping and entity type come
 * from the issue category. The filter field is found on the board of the outermost event.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.charisma.persistent.Issue
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.sprint.parser.findFilterField
import jetbrains.youtrack.api.events.AbstractEventCategory
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.event.category.issue.IssueEventCategory
import kotlinx.dnq.toXd
import org.springframework.stereotype.Service

@Service("sprintCategory")
class SprintCategory : AbstractEventCategory("SPRINT"), IssueEventCategory {

    override fun match(e: Event): Boolean {
        // A null member name is treated as no match.
        return super<IssueEventCategory>.match(e) && e.memberName?.startsWith("_sprints") ?: false
    }

    override fun createProxyEvent(e: Event): SprintProxyEvent {
        return SprintProxyEvent(e, this)
    }

    // The filter field is taken from the board of the root sprint event
    override fun getField(event: Event): IField? {
        // Follows parent links to the outermost event; for a chain child, parent, root, the root
        // is used. The result is null if that root is not a SprintEvent or has no agile.
        var ancestor = event
        var parent = ancestor.parent
        while (parent != null) {
            ancestor = parent
            parent = ancestor.parent
        }
        return if (ancestor is SprintEvent) {
            val agile: XdAgile? = ancestor.agile?.toXd()
            agile?.findFilterField()
        } else null
    }

    /**
     * Both supertypes supply these members, so the issue category's versions are picked
     * explicitly.
     */
    override fun wrapTarget(target: Entity): Issue = super<IssueEventCategory>.wrapTarget(target)

    override fun getEntityType(): String = super<IssueEventCategory>.getEntityType()

    override fun createActivity(e: Event): SprintActivityItem {
        return SprintActivityItem(e)
    }

    override fun createAdapter(e: Event): SprintEventAdapter {
        return SprintEventAdapter(e)
    }
}
