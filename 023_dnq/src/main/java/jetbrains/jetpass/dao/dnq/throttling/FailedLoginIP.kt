/*
 * Tracks failed logins per remote IP address in a bounded in-memory table. Each address keeps its
 * failure count and the time of its latest failure. The table is held in two structures that must
 * stay in step: a map keyed by lower-cased address, and a set sorted by time that picks what to
 * evict. A read-write lock guards both, so readers get a snapshot while failures are written one
 * at a time.
 */
package jetbrains.jetpass.dao.dnq.throttling

import java.util.concurrent.locks.ReentrantReadWriteLock

import jetbrains.jetpass.core.webr.async.RequestContext

import kotlin.comparisons.compareBy
import kotlin.concurrent.read
import kotlin.concurrent.write

import org.springframework.stereotype.Component

@Component("failedLoginIP")
open class FailedLoginIP {
    /**
     * Holds at most this many addresses; once the limit is reached, each new address evicts the
     * one whose last failure is oldest.
     */
    var maxSize = 100

    private val addresses: MutableMap<String, Record> = HashMap()

    // ordered by time of the last failure, oldest first
    private val timeQueue = sortedSetOf<Record>(compareBy({ it.timestamp }, { it.address.toLowerCase() }))

    private val lock = ReentrantReadWriteLock()

    data class Record(val address: String, val timestamp: Long, val count: Int)

    val records: List<Record>
        get() = lock.read {
            this.addresses.values.toList()
        }


    fun recordFailure() {
        // Nothing is recorded when the request has no remote address.
        val addr: String = RequestContext.remoteAddr ?: return
        lock.write {
            updateRecord(addr, now())
        }
    }

    private fun updateRecord(addr: String, timestamp: Long) {
        val lowcase = addr.toLowerCase()

        // Keys are lower-cased, so "ABC" and "abc" share one record and its count.
        val oldRecord: Record? = this.addresses.remove(lowcase)
        val newRecord = if (oldRecord != null) {
            // The old record has to leave the set first, because its timestamp, and so its place
            // in the order, changes.
            this.timeQueue.remove(oldRecord)
            Record(addr, timestamp, oldRecord.count + 1)
        } else {
            Record(addr, timestamp, count = 1)
        }

        // A repeat failure has already removed its own record, so with 100 of 100 it drops to 99
        // and nothing is evicted; only a new address evicts one.
        if (this.timeQueue.size >= maxSize) {
            val eldestEntry = this.timeQueue.first()
            this.timeQueue.remove(eldestEntry)
            this.addresses.remove(eldestEntry.address.toLowerCase())
        }

        this.addresses[lowcase] = newRecord
        this.timeQueue.add(newRecord)
    }


    /**
     * Open so that a subclass can supply its own clock.
     */
    open fun now() : Long = System.currentTimeMillis()
}
