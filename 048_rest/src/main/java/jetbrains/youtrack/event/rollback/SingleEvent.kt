package jetbrains.youtrack.event.rollback

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory
import jetbrains.youtrack.event.category.eventCategories
import jetbrains.youtrack.event.persistent.XdAbstractEvent

/** A stored event as a history shows it. */
abstract class SingleEvent(val xdEvent: XdAbstractEvent) : Event {
    override val id: Long get() = xdEvent.id
    override val timestamp: Long get() = xdEvent.timestamp
    /**
     * PropertyEvent overrides this, so a property event can report a type other than the stored
     * one.
     */
    override val type: Entity get() = xdEvent.type.entity
    override val author: Entity get() = xdEvent.author.entity
    override val memberName: String? get() = xdEvent.memberName
    override val target: Entity get() = xdEvent.target
    override val issue: Entity get() = xdEvent.issue.entity
    override val addedLinks: List<Entity> get() = xdEvent.addedLinks
    override val removedLinks: List<Entity> get() = xdEvent.removedLinks
    /**
     * Worked out on each read; when several categories match, the first in eventCategories wins.
     */
    override val category: EventCategory? get() = eventCategories.firstOrNull { it.match(this) }
}

/** A property change with the values before and after it, rolled back from the property's current value. */
class PropertyEvent(xdEvent: XdAbstractEvent, override val memberName: String, override val oldPropertyValue: Comparable<*>?,
                    override val newPropertyValue: Comparable<*>?, override val type: Entity) : SingleEvent(xdEvent)

/** A change that is not of a property: a link changed, or the entity made or removed. */
open class NonPropertyEvent(xdEvent: XdAbstractEvent) : SingleEvent(xdEvent) {
    /**
     * Neither a link change nor a made or removed entity has a value before or after.
     */
    override val oldPropertyValue: Comparable<*>? get() = null
    override val newPropertyValue: Comparable<*>? get() = null
}
