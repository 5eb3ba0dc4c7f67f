/*
 * Wraps an iterator so peek() can look at the next element without using it up, and next() returns
 * that element first.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

class PeakingIterator<T>(private val source: Iterator<T>) : Iterator<T> {

    private var peeked: T? = null

    fun peek(): T? {
        // Returns null once the source is used up.
        return peeked ?: if (source.hasNext()) {
            peeked = source.next()
            peeked
        } else {
            null
        }
    }

    override fun hasNext() = peeked != null || source.hasNext()

    override fun next() = peeked.let {
        peeked = null
        it
    } ?: source.next()

}
