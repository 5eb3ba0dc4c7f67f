package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.entitystore.Entity

/** Reads one stored event of a changed issue for the live updates of a flush. */
interface EventHandler {
    /**
     * [value] is the event's type and the event. Queues what the event means in [txn]; false when the event
     * needs no other handler.
     */
    fun handleEvent(txn: EventProducerImpl.RingBufferTxn, issue: Entity, value: Pair<InMemoryEventType, Entity>): Boolean
}

/** The value that a property event keeps from before it. */
val XdAbstractEvent.propertyDirect: Comparable<*>? get() = getOldPropertyValue(null)
