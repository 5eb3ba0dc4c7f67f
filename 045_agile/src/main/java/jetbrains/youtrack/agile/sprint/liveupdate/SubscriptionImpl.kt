/*
 * Wraps a Jersey server-sent-events output as one client's live-update subscription to a sprint,
 * and carries the query settings the rest of the live-update code reads from it. An optional
 * backlog subscription is registered with the shared SprintListenerContainer through the
 * backlogSubscription setter. write sends events and, at debug level, logs writes that are slow.
 * close shuts the stream and tolerates the usual failures of an already-closed connection.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import java.io.IOException
import java.util.concurrent.atomic.AtomicReference

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.event.liveupdate.liveUpdateLog

import org.glassfish.hk2.api.MultiException
import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.OutboundEvent

internal class SubscriptionImpl(val output: EventOutput,
                                val container: SprintListenerContainer,
                                override val omitEventNames: Boolean,
                                override val id: String,
                                override val sprint: XdSprint,
                                override val owner: TransientEntity,
                                override val search: Iterable<jetbrains.exodus.entitystore.Entity>?,
                                override val hasSorting: Boolean) : Subscription {

    /**
     * Holds the current backlog subscription, so concurrent setters each unregister exactly the
     * value they displaced.
     */
    private val ref = AtomicReference<BacklogSubscription?>()

    fun isClosed(): Boolean {
        return output.isClosed
    }

    override var backlogSubscription: BacklogSubscription?
        get() = ref.get()
        set(value) {
            // The new value is subscribed before the swap and the old one is unsubscribed after
            // it, so the two overlap and no moment passes with neither registered; assigning null
            // only unsubscribes the previous value.
            if (value != null) {
                container.subscribe(value)
            }
            val oldValue = ref.getAndSet(value)
            if (oldValue != null) {
                container.unsubscribe(oldValue)
            }
        }

    fun write(event: OutboundEvent, log: (Long) -> Any?) {
        if (liveUpdateLog.isDebugEnabled) {
            val encounter = System.nanoTime()
            output.write(event)
            val time = System.nanoTime() - encounter
            // 2000000000 ns is 2 s; the log lambda receives the elapsed nanoseconds and is only
            // called when a write exceeds this.
            if (time > 2000000000) { // 2 seconds
                liveUpdateLog.debug(log(time).toString())
            }
        } else {
            output.write(event)
        }
    }

    override fun close() {
        try {
            output.close()
        } catch (ignore: IOException) {
        } catch (me: MultiException) {
            val errors = me.errors
            // Swallowed only when the MultiException holds exactly one error and that error is an
            // IllegalStateException; any other combination is rethrown.
            if (errors.size != 1 || errors[0] !is IllegalStateException) {
                throw me
            }
        }
    }
}
