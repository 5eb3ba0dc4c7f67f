/*
 * Merges two iterators that are already sorted by sortField into one ordered stream. Each call
 * peeks both heads, compares their keys and takes the smaller one, or the larger one when asc is
 * false.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

import kotlin.reflect.KFunction

class SortingIterator<I, R: Comparable<R>>(sortedLeft: Iterator<I>, sortedRight: Iterator<I>, private val sortField: KFunction<R>, private val asc: Boolean = true): Iterator<I> {

    private val sortedLeft = PeakingIterator(sortedLeft)
    private val sortedRight = PeakingIterator(sortedRight)

    override fun hasNext() = sortedLeft.hasNext() || sortedRight.hasNext();

    override fun next(): I {
        val field = sortField as (I) -> R
        val leftValue = sortedLeft.peek()?.let(field)
        val rightValue = sortedRight.peek()?.let(field)

        return if (leftValue != null && rightValue != null) {
            // On equal keys, ascending order takes the right element and descending order takes
            // the left, e.g. left 3, right 3, asc gives right.
            if (leftValue < rightValue && asc || leftValue >= rightValue && !asc) {
                sortedLeft.next()
            } else {
                sortedRight.next()
            }
        } else when {
            leftValue != null -> sortedLeft.next()
            rightValue != null -> sortedRight.next()
            else -> sortedLeft.next()
        }
    }

}
