/*
 * Joins two sequences: iteration returns all of left, then all of right. query and orderBy apply
 * to each side on its own and join the results again, so ordered output is left sorted followed by
 * right sorted, not one sorted whole.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.sequence.BaseSequence
import jetbrains.jetpass.sequence.Sequence

/**
 * Concatenates two sequences
 */
open class UnionSequence<T>(val left: Sequence<T>, val right: Sequence<T>) : BaseSequence<T>() {

    override fun iterator(): Iterator<T> {
        return UnionIterator(left.iterator(), right.iterator())
    }

    override fun query(query: String?): Sequence<T> = UnionSequence(left.query(query), right.query(query))

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<T> = UnionSequence(left.orderBy(fieldName, asc), right.orderBy(fieldName, asc))

    /**
     * Sums both sides, with duplicates counted twice.
     */
    override fun size(): Int = left.size() + right.size()

    private class UnionIterator<T>(val left: Iterator<T>, val right: Iterator<T>) : Iterator<T> {

        override fun hasNext(): Boolean {
            return left.hasNext() || right.hasNext()
        }

        override fun next(): T {
            return when {
                // Left is checked first, so right starts only when left is used up.
                left.hasNext() -> left.next()
                right.hasNext() -> right.next()
                else -> throw NoSuchElementException()
            }
        }
    }

}
