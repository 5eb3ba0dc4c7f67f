package jetbrains.youtrack.event.merge

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/** The events one user made at one time (in one change) of an issue. */
class EventMerge(val author: XdUser, val timestamp: Long, val events: List<Event>) {
    /** Whether a shown event is among those the history shows. */
    fun isVisible(isShown: (Event) -> Boolean): Boolean = getVisibleEvents().any(isShown)

    /** The events of a category (those the filter takes, too), which are the ones a history shows. */
    fun getVisibleEvents(filter: (Event) -> Boolean = { true }): List<Event> = events.filter { it.category != null && filter(it) }
}

/** The changes of the issue, the oldest first; its creation is the first. */
fun XdIssue.getDirectEventMerges(): Sequence<EventMerge> =
        XdAbstractEvent.query(XdAbstractEvent::issue eq this).asSequence()
                .sortedBy { it.id }
                .groupBy { it.author to it.timestamp }
                .map { (key, events) -> EventMerge(key.first, key.second, events.map { NonPropertyEvent(it) }) }
                .asSequence()
