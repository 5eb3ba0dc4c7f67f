package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IField

/** A category named [name] that shows its events through its own event proxies, activity items and adapters. */
abstract class AbstractEventCategory(override val name: String) : EventCategory {
    /** The event as this category shows it. */
    open fun createProxyEvent(e: Event): Event = e

    /** The search field whose values the event changed; null when none. */
    open fun getField(event: Event): IField? = null

    /** The REST entity of an event's target. */
    abstract fun wrapTarget(target: Entity): Any

    /** The entity type of the targets of the events. */
    abstract fun getEntityType(): String

    /** The event as an item of an activity list. */
    abstract fun createActivity(e: Event): Any

    /** The event as the templates of notifications read it. */
    abstract fun createAdapter(e: Event): Any

    /**
     * A category turns into its name as a string. Events are shown unchanged unless
     * createProxyEvent is overridden.
     */
    override fun toString() = name
}
