package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity

/**
 * One change of an entity as its history shows it: who made it and when, the member it changed with the
 * values before and after (for a property) or the entities added and removed (for a link).
 */
interface Event {
    val id: Long
    val timestamp: Long
    /** The kind of change, an entity of the event types. */
    val type: Entity
    val author: Entity
    /** The changed property or link; null for the entity's creation or removal. */
    val memberName: String?
    /** The changed entity. */
    val target: Entity
    /** The issue whose history holds the event. */
    val issue: Entity
    /**
     * These are used when memberName is a property; a side with no value is null.
     */
    val oldPropertyValue: Comparable<*>?
    val newPropertyValue: Comparable<*>?
    val addedLinks: List<Entity>
    /**
     * These lists are never null; they are empty when no link was added or removed.
     */
    val removedLinks: List<Entity>
    /** The category the event belongs to; null when none takes it. */
    val category: EventCategory?
    /** The event that this one shows in another way; null for a stored event. */
    val parent: Event? get() = null
}
