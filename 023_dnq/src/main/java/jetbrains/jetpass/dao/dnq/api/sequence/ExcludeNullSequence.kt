/*
 * Wraps a sequence so that iteration skips null elements. query and orderBy pass to the source and
 * wrap the result again, so derived sequences also drop nulls. size is taken with count() rather
 * than the source's size. The iterator reads one non-null element ahead and keeps it in a field
 * until next() takes it.
 */
package jetbrains.jetpass.dao.dnq.api.sequence

import jetbrains.jetpass.sequence.BaseSequence
import jetbrains.jetpass.sequence.Sequence

/**
 * Removes null entries from sequence
 */
class ExcludeNullSequence<T>(val source: Sequence<T>) : BaseSequence<T>() {

    override fun iterator(): Iterator<T> {
        return ExcludeNullIterator(source.iterator())
    }

    override fun query(query: String?): Sequence<T> {
        return ExcludeNullSequence(this.source.query(query))
    }

    override fun orderBy(fieldName: String, asc: Boolean?): Sequence<T> {
        return ExcludeNullSequence(this.source.orderBy(fieldName, asc))
    }

    override fun size(): Int {
        return count()
    }

    private class ExcludeNullIterator<T>(val source: Iterator<T>) : Iterator<T> {

        /**
         * Holds the element read ahead; null means nothing is held, so a null element can never be
         * kept here.
         */
        private var next: T? = null

        override fun hasNext(): Boolean {
            if (next != null) {
                return true
            }
            // Reads until a non-null value or the end of the source, e.g. [null, null, a] leaves a
            // held after three reads.
            while (source.hasNext() && next == null) {
                next = source.next()
            }
            return next != null
        }

        override fun next(): T {
            if (!hasNext()) {
                throw NoSuchElementException()
            }

            val next = next
            // Clearing the field makes the next hasNext() read a fresh element.
            this.next = null
            return next!!
        }
    }

}
