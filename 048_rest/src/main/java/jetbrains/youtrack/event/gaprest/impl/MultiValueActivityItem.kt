package jetbrains.youtrack.event.gaprest.impl

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.Event

/** An item of an issue's activity: the values that a link event removed and added. */
abstract class MultiValueActivityItem<T>(private val _event: Event?) {
    /**
     * Kept out of JSON, since reading it with no event throws.
     */
    @get:JsonIgnore
    val event: Event get() = _event ?: throw IllegalStateException("No event")

    abstract fun getRemoved(): List<T>

    abstract fun getAdded(): List<T>

    /** The value of an entity that the event linked or unlinked. */
    abstract fun wrapLink(linkedEntity: Entity): T
}
