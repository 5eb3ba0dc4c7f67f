package jetbrains.youtrack.event.category.issue

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

/** Links between issues added and removed; an event's member is the link's name read from the changed issue. */
class LinksCategory : EventCategory {
    override val name: String get() = "LINKS"

    /** A kind of link read one way: outward from its source, or inward from its target. */
    class LinkDirection(private val prototype: XdIssueLinkPrototype, private val outward: Boolean) {
        fun linkPrototype() = prototype

        fun outward() = outward
    }

    /**
     * Only issue events whose member names a link kind match.
     */
    override fun match(e: Event): Boolean = e.target.type == XdIssue.entityType && getLinkDirection(e) != null

    /** The kind and way of link the event's member names; null when it names none. */
    fun getLinkDirection(event: Event): LinkDirection? {
        val member = event.memberName ?: return null
        // Scans every prototype on each call. The first match wins, and for one prototype the
        // outward name is checked first.
        return XdIssueLinkPrototype.all().asSequence().mapNotNull {
            when (member) {
                it.sourceToTarget -> LinkDirection(it, true)
                it.targetToSource -> LinkDirection(it, false)
                else -> null
            }
        }.firstOrNull()
    }

    /**
     * Outward reads as sourceToTarget, inward as targetToSource.
     */
    fun getRoleName(direction: LinkDirection): String =
            direction.linkPrototype().let { if (direction.outward()) it.sourceToTarget else it.targetToSource }
}
