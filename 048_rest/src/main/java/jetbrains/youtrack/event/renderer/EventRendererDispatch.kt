package jetbrains.youtrack.event.renderer

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory

/** Finds how an event is shown: by its category; an event of no category is not shown. */
class EventRendererDispatch {
    /**
     * The renderer is the event's own category; null means no renderer.
     */
    fun findRenderer(event: Event): EventCategory? = event.category
}

val eventRendererDispatch = EventRendererDispatch()
