/*
 * Stores written strings keyed by a string-and-value pair. A repeated put overwrites the old
 * value, and a missing key returns null.
 */
package jetbrains.gap.resource.pojo

class GapRequestJsonCache {
    private val cache: MutableMap<Pair<String, Any>, String> = HashMap()

    fun get(id: Pair<String, Any>): String? {
        return cache[id]
    }

    fun put(id: Pair<String, Any>, written: String) {
        cache[id] = written
    }
}
