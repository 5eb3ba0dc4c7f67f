/*
 * Turns stored events into view objects and rebuilds, for property changes, the old and new values
 * that an event does not hold itself. eventsFor and findEvents both pass each XdAbstractEvent
 * through newSingleEvent. That function starts from the entity's current value and walks it back
 * through newer events of the same member. findEvents needs a current transaction on
 * persistentEntityStore and pages by event entity id.
 */
package jetbrains.youtrack.rest.event

import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.event.rollback.NonPropertyEvent
import jetbrains.youtrack.event.rollback.PropertyEvent
import jetbrains.youtrack.event.rollback.SingleEvent
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.gaprest.persistentEntityStore

import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.toXd

object EventsRest {
    fun eventsFor(issue: XdIssue): List<IssueEventVO> {
        return getRealEventsDirect(issue, null)
                .asIterable()
                .map { IssueEventVO(newSingleEvent(it)) }
    }

    fun findEvents(from: Long?, maxResults: Int?, compact: Boolean?): List<EventVO> {
        // Reads event ids from 'from' (0 when absent) upward and keeps the first maxResults (100
        // when absent). The !! throws if no transaction is open.
        val events = persistentEntityStore.currentTransaction!!
                .findIds(XdAbstractEvent.entityType, from ?: 0, Long.MAX_VALUE)
                .take(maxResults ?: 100)
                .map { newSingleEvent(it.toXd<XdAbstractEvent>()) }

        return if (compact == true) {
            events.map { CompactEventVO(it) }
        } else {
            // Events that target an issue get IssueEventVO, which adds the issue id and project
            // key. All other events fall back to DetailedEventVO.
            events.map { if (it.target.type == XdIssue.entityType) IssueEventVO(it) else DetailedEventVO(it) }
        }
    }

    private fun newSingleEvent(xdEvent: XdAbstractEvent): SingleEvent {
        if (xdEvent.isPropertyChange) {
            val entity = xdEvent.target
            val memberName = xdEvent.memberName
            val id = xdEvent.id
            // Blob members are read as strings and other members as properties. Either way this is
            // the value now, not the value at the event.
            var newPropertyValue: Comparable<*>? = if (entity.blobNames.contains(memberName)) {
                entity.getBlobString(memberName!!)
            } else {
                entity.getProperty(memberName!!)
            }

            // Roll the current value back through newer events of the same member
            for (event in getRealEventsDirect(entity.toXd(), XdAbstractEvent::memberName eq memberName).asSequence()) {
                // The loop relies on newest-first order. For example, with this event at id 10 and
                // member events 30, 20 and 10, it undoes 30, then 20, and stops at 10, which
                // leaves the value just after this event.
                if (event.id <= id) break
                newPropertyValue = event.getOldPropertyValue(newPropertyValue)
            }

            // The old value is derived from the rebuilt new value, so both ends of the change
            // describe the same moment.
            val oldPropertyValue = xdEvent.getOldPropertyValue(newPropertyValue)
            return PropertyEvent(xdEvent, memberName, oldPropertyValue, newPropertyValue, xdEvent.type.entity)
        } else {
            return NonPropertyEvent(xdEvent)
        }
    }
}
