package jetbrains.jetpass.core.throttling

import java.util.concurrent.ConcurrentHashMap

/**
 * Counts failures per key in leaky buckets: a bucket holds at most bucketSize failures and loses
 * one every cooldownDelay milliseconds. At most maxSize keys are tracked at once.
 */
class LeakyBucketMap<K>(
    @Volatile var bucketSize: Int = 10,
    @Volatile var cooldownDelay: Long = 60_000,
    @Volatile var maxSize: Int = 10_000,
    private val clock: () -> Long = System::currentTimeMillis
) {
    /**
     * level and updated are changed only while holding the bucket's own monitor.
     */
    private class Bucket(var level: Int, var updated: Long)

    private val buckets = ConcurrentHashMap<K, Bucket>()

    // Lets the leak of the time passed since the last update out of the bucket.
    private fun Bucket.leak(now: Long): Bucket {
        if (cooldownDelay > 0 && level > 0) {
            // Example: cooldownDelay 60000, level 3, updated 0, now 150000 gives 2 leaked, level
            // 1, updated 120000.
            val leaked = ((now - updated) / cooldownDelay).toInt()
            if (leaked > 0) {
                level = (level - leaked).coerceAtLeast(0)
                // Moving updated by whole cooldowns keeps the remaining 30000 toward the next
                // leak.
                updated += leaked * cooldownDelay
            }
        } else if (level == 0) {
            // An empty bucket restarts its clock, so time spent empty cannot leak later failures.
            // With cooldownDelay 0 or below, a non-empty bucket never leaks.
            updated = now
        }
        return this
    }

    /**
     * Whether the key has failed bucketSize times without enough time passing.
     */
    fun isFull(key: K): Boolean {
        val bucket = buckets[key] ?: return false
        synchronized(bucket) {
            // The leak is applied here too, so a key can turn not full without any new failure.
            return bucket.leak(clock()).level >= bucketSize
        }
    }

    /**
     * Counts one failure of the key; MaxSizeExceededException when a new key does not fit.
     */
    fun add(key: K) {
        val now = clock()
        if (!buckets.containsKey(key)) {
            // Before a new key is tracked, buckets that have leaked empty are dropped to make
            // room.
            buckets.entries.removeIf { (_, bucket) -> synchronized(bucket) { bucket.leak(now).level == 0 } }
            // A key that is already tracked is never refused.
            if (buckets.size >= maxSize) throw MaxSizeExceededException(maxSize)
        }
        val bucket = buckets.computeIfAbsent(key) { Bucket(0, now) }
        synchronized(bucket) {
            bucket.leak(now)
            // The level stops at bucketSize, so failures beyond it do not lengthen the wait.
            bucket.level = (bucket.level + 1).coerceAtMost(bucketSize)
        }
    }

    /**
     * Forgets the failures of the key.
     */
    fun remove(key: K) {
        // A later failure starts the key from an empty bucket.
        buckets.remove(key)
    }
}
