/*
 * Wraps a CharSequence as a CharIterable that can be walked forward or backward. Each call to
 * iterator or reverseIterator returns a fresh cursor with its own position over the same sequence,
 * so separate passes do not interfere.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.CharIterator

class CharSequenceIterable(private val sequence: CharSequence) : CharIterable {

    override fun iterator(): CharIterator {
        return Iterator()
    }

    override fun reverseIterator(): CharIterator {
        return ReverseIterator()
    }

    override fun toString(): String {
        // Copies the sequence's current characters into a String.
        return StringBuilder(sequence).toString()
    }

    private inner class Iterator : CharIterator {
        private var nextPosition = 0

        override operator fun next(): Char {
            // Post-increment reads the character at the cursor and then advances, so the first
            // call returns index 0.
            return sequence[nextPosition++]
        }

        override fun hasNext(): Boolean {
            return nextPosition < sequence.length
        }
    }

    private inner class ReverseIterator : CharIterator {
        /**
         * Starts at the last index; for an empty sequence this is -1, so hasNext is false at once.
         */
        private var nextPosition: Int = sequence.length - 1

        override operator fun next(): Char {
            return sequence[nextPosition--]
        }

        override fun hasNext(): Boolean {
            return nextPosition >= 0
        }
    }
}
