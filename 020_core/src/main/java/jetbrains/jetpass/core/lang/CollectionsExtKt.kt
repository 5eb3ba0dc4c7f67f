/*
 * Null-aware membership, flattening of nullable iterables and lazy fixed-size chunking of
 * sequences.
 */
package jetbrains.jetpass.core.lang

import kotlin.collections.AbstractIterator
import kotlin.collections.contains as containsElement

fun <T> Iterable<T>.contains(item: T?): Boolean =
    item != null && containsElement(item)

fun <T> joinNotNull(vararg iterables: Iterable<T>?): Iterable<T> =
    iterables
        .filterNotNull()
        .flatten()

fun <T> Sequence<T>.chunked(size: Int): Sequence<List<T>> {
    // Captured once, so every iterator of the result shares it, and a second pass resumes where
    // the first stopped.
    val iterator = iterator()
    return object : Sequence<List<T>> {
        override fun iterator() = object : AbstractIterator<List<T>>() {
            override fun computeNext() {
                val nextList = ArrayList<T>(size)
                while (iterator.hasNext() && nextList.size < size) {
                    nextList.add(iterator.next())
                }
                // An empty list means the source is drained; 5 items with size 2 yield lists of 2,
                // 2 and 1.
                if (nextList.isNotEmpty()) {
                    setNext(nextList)
                } else {
                    done()
                }
            }
        }
    }
}
