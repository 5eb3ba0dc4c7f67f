/*
 * Turns each flushed session's entity changes into a timestamped DataSet and hands it to
 * subclasses to store, unless collection is suspended for the current thread. Subclasses supply
 * the author, map each change to event data and persist the set. flushed calls getPrincipal once,
 * then handleChange for each change, then saveChanges only when something was collected. The
 * suspension flag is held per thread, so suspend and resume only affect flushes on the thread that
 * calls them.
 */
package jetbrains.jetpass.dao.dnq.api.event

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.jetpass.core.threading.Signal
import jetbrains.jetpass.core.threading.ThreadLocalProperty
import jetbrains.jetpass.dnq.TransientStoreSessionAdapter
import jetbrains.jetpass.userManagement.persistence.event.change.DataSet
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.EventOwner
import mu.KLogging
import org.joda.time.DateTime

abstract class EventListener : TransientStoreSessionAdapter() {
    override fun flushed(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // The author is read before the suspension check so that the skipped case can also be
        // logged with it.
        val principal = getPrincipal()
        if (!SUSPENDED) {
            val start = System.currentTimeMillis()

            val eventSet = DataSet(DateTime(start), principal)

            // Events from all changes share one set and its start timestamp; a change that yields
            // no events adds nothing.
            changedEntities.forEach { entityChange -> eventSet.addEvents(handleChange(entityChange)) }

            when {
                eventSet.isEmpty() -> logger.debug { "${principal.asString()}No changes collected" }
                else -> {
                    // A missing author is logged as an error with a stack trace, but the changes
                    // are still saved.
                    if (principal == null) {
                        logger.error(Exception()) { "Change author is undefined. All changes will be processed with unknown author." }
                    }
                    log(principal, "Collected changes", eventSet)
                    saveChanges(eventSet)
                }
            }

            logger.debug { "Entity changes processed in: ${System.currentTimeMillis() - start}ms" }
        } else {
            logger.debug { "${principal.asString()}Change collection suspended" }
        }
    }

    protected abstract fun getPrincipal(): EventOwner?

    protected abstract fun handleChange(change: TransientEntityChange): Iterable<EventData>

    protected abstract fun saveChanges(changes: DataSet)

    protected fun log(principal: EventOwner?, title: String, content: Any? = null) {
        securityLog.info {
            "${principal.asString()}$title" + if (content == null) "" else "\n$content"
        }
    }

    /**
     * A null owner prints as "[internal] ", giving log lines such as "[internal] No changes
     * collected".
     */
    private fun EventOwner?.asString() = "[${this?.toString() ?: "internal"}] "

    companion object : KLogging() {
        private val securityLog = logger("security")

        // Per-thread flag; change collection is skipped while set
        private var SUSPENDED: Boolean by ThreadLocalProperty(Companion::class.java.simpleName, Signal(), false)

        fun suspend() {
            SUSPENDED = true
        }

        fun resume() {
            SUSPENDED = false
        }
    }
}
