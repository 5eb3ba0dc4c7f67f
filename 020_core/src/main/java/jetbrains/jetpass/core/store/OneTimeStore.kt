/*
 * Holds items under random alphanumeric keys for a limited time. put first sweeps expired entries,
 * then stores the item under a fresh key. get removes the entry while peek leaves it, and both
 * return null for a missing or expired item.
 */
package jetbrains.jetpass.core.store

import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

import org.apache.commons.lang.RandomStringUtils

open class OneTimeStore<D> {

    var ttl: Long = TIME_TO_LIVE
    var keyLength: Int = KEY_LENGTH

    open val store: ConcurrentHashMap<String, ItemContainer<D>> = ConcurrentHashMap()

    fun put(item: D): String {
        clean()
        return generateAndPut(item)
    }

    operator fun get(key: String): D? = find(key, true)

    fun peek(key: String): D? = find(key, false)
    
    private fun find(key: String, remove: Boolean): D? {
        val container = (if (remove) store.remove(key) else store[key]) ?: return null
        if (container.isExpired()) {
            // Two-argument remove drops the entry only if it still maps to this container.
            store.remove(key, container)
            return null
        }
        return container.item
    }
    
    private fun generateAndPut(item: D): String {
        val expiration = System.currentTimeMillis() + ttl
        repeat(MAX_RETRIES) {
            // Letters and digits drawn from a shared SecureRandom; after ten taken keys, put
            // throws.
            val key = RandomStringUtils.random(keyLength, 0, 0, true, true, null, RANDOM)
            if (store.putIfAbsent(key,
                    ItemContainer(item, expiration)
                ) == null) return key
        }
        throw RuntimeException("Failed to generate unique key after $MAX_RETRIES retries")
    }

    private fun clean() = store.values.iterator().run {
        while (hasNext()) {
            val container = next()
            if (container.isExpired()) remove()
        }
    }

    inner class ItemContainer<D>(val item: D, val expiration: Long) {
        /**
         * Strictly later, so an item stays valid during its expiry millisecond.
         */
        fun isExpired(): Boolean = System.currentTimeMillis() > expiration
    }

    companion object {
        val KEY_LENGTH: Int = 8
        val MAX_RETRIES: Int = 10
        /**
         * Ten minutes: 10 * 60 * 1000 = 600000 ms.
         */
        val TIME_TO_LIVE: Long = 10 * 60 * 1000

        private val RANDOM = SecureRandom()
    }
}
