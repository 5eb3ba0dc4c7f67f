package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.core.dataStructures.Pair
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.EntityId
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.toXd
import org.springframework.beans.factory.DisposableBean
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * Makes the live updates of the issues a flush changed: the handlers read each issue's new events into one
 * [RingBufferTxn], which the listeners then get, still in the flushed session.
 */
@Component
class EventProducerImpl : TransientStoreSessionListener, InitializingBean, DisposableBean {
    /**
     * Optional, so a context with no handler beans starts with an empty list; every event then
     * reaches no handler.
     */
    @set:Autowired(required = false)
    var handlers: List<EventHandler> = emptyList()

    /**
     * Optional as well; with no listener beans, flushed returns before building anything.
     */
    @set:Autowired(required = false)
    var listeners: List<Listener> = emptyList()

    /** Takes the changed issues of a flush. */
    interface Listener {
        fun onIssuesChanged(txns: List<RingBufferTxn>)
    }

    /**
     * The live update of one changed issue: what the handlers queued, and what they found changed.
     * [subtask] and [parent] are the names of the events that link the issue's subtasks and its parent.
     */
    class RingBufferTxn(val issue: EntityId, val subtask: String?, val parent: String?) {
        val messages: MutableList<Any> = ArrayList()
        /** The place of the next message. */
        val next: Slot get() = Slot()
        /** The project the issue left; null when it stayed. */
        var oldProject: EntityId? = null
        /** The groups that no longer see the issue; empty when groups were only added, null when unchanged. */
        var oldGroups: MutableList<EntityId>? = null
        var oldUsers: MutableList<EntityId>? = null
        /** Whether only the issue's subtasks changed. */
        var subtasksOnly: Boolean = true

        inner class Slot {
            fun set(message: Any) {
                messages.add(message)
            }
        }
    }

    private var store: TransientEntityStore? = null

    override fun afterPropertiesSet() {
        // The listener is added here and removed in destroy; store stays null until then, so
        // destroy before this does nothing.
        store = TrackerStore.store.also { it.addListener(this) }
    }

    override fun destroy() {
        store?.removeListener(this)
    }

    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // With no listener, no txn is built and no handler runs.
        if (listeners.isEmpty()) return
        // Only events added in this flush count; events changed or removed in it make no live
        // update.
        val events = changedEntities.filter { it.changeType == EntityChangeType.ADD && it.transientEntity.type == XdAbstractEvent.entityType }
                .map { it.transientEntity.toXd<XdAbstractEvent>() }
        if (events.isEmpty()) return
        // When no "Subtask" prototype exists, both subtask and parent of every txn are null.
        val subtaskLinks = XdIssueLinkPrototype.find(SUBTASK)
        // Sorting by id before grouping hands each issue's events to the handlers in the order
        // they were made; groupBy keeps first-seen order, so txns follow each issue's oldest new
        // event.
        val txns = events.sortedBy { it.id }.groupBy { it.issue }.map { (issue, issueEvents) ->
            val txn = RingBufferTxn(issue.entity.id, subtaskLinks?.sourceToTarget, subtaskLinks?.targetToSource)
            for (event in issueEvents) {
                val value = Pair(InMemoryEventType.of(event.type), event.entity)
                for (handler in handlers) {
                    // False stops the remaining handlers for this event only; the next event
                    // starts again at the first handler.
                    if (!handler.handleEvent(txn, issue.entity, value)) break
                }
            }
            txn
        }
        listeners.forEach {
            // A failing listener is logged and the next still gets the same txns; errors other
            // than RuntimeException are not caught.
            try {
                it.onIssuesChanged(txns)
            } catch (e: RuntimeException) {
                liveUpdateLog.error(e) { "Live update failed" }
            }
        }
    }

    companion object {
        private const val SUBTASK = "Subtask"
    }
}
