/*
 * Presents one character as a CharIterable; forward and reverse iterators behave the same, and
 * each new iterator yields the character exactly once.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.CharIterator

class SingletonCharIterable(private var c: Char) : CharIterable {

    override fun iterator(): CharIterator {
        return Iterator()
    }

    override fun reverseIterator(): CharIterator {
        return Iterator()
    }

    inner class Iterator : CharIterator {
        private var used = false

        override operator fun next(): Char {
            if (!used) {
                used = true
                return c
            }
            // A second next() on the same iterator throws, reporting index 1 as out of range.
            throw StringIndexOutOfBoundsException(1)
        }

        override fun hasNext(): Boolean {
            return !used
        }
    }
}
