package jetbrains.youtrack.agile.sprint.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventCategory

/** An event of sprints as [category] shows it; its parent is the event it shows. */
class SprintProxyEvent(override val parent: Event, override val category: EventCategory) : Event by parent
