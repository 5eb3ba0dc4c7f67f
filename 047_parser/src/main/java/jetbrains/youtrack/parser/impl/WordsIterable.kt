/*
 * Shows a run of tokens as one character sequence that can be walked forwards or backwards or read
 * as a string. The run goes from an offset in the start token to an exclusive offset in the stop
 * token. The constructor clamps the range once. iterator() and reverseIterator() each return a
 * fresh inner-class cursor over those fields, and that cursor skips exhausted and empty tokens in
 * normalize() after creation and after every next().
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.CharIterable
import jetbrains.youtrack.parser.api.CharIterator
import jetbrains.youtrack.parser.api.IWord

class WordsIterable(
        words: List<IWord>,
        startToken: Int,
        offsetInStartToken: Int,
        stopToken: Int,
        offsetInStopToken: Int
) : CharIterable {
    @JvmOverloads
    constructor(words: List<IWord>, startToken: Int, stopToken: Int, offsetInStopToken: Int = -1) : this(words, startToken, -1, stopToken, offsetInStopToken)

    private val words: List<IWord> = words
    private val startToken: Int
    private val stopToken: Int
    private val offsetInStopToken: Int
    private val offsetInStartToken: Int

    init {
        // Indices are clamped first because the offset checks below index the list with them. For
        // example, stopToken 10 on a 4-word list becomes 3.
        this.startToken = java.lang.Math.max(0, startToken)
        this.stopToken = java.lang.Math.min(this.words.size - 1, stopToken)

        if (!this.words.isEmpty()) {
            // out-of-range offsets fall back to the start / the end of the token
            this.offsetInStartToken = if (offsetInStartToken >= 0 && offsetInStartToken <= this.words.get(this.startToken).word.length) offsetInStartToken else 0
            this.offsetInStopToken = if (offsetInStopToken >= 0 && offsetInStopToken <= this.words.get(this.stopToken).word.length) offsetInStopToken else this.words.get(this.stopToken).word.length
        } else {
            this.offsetInStartToken = 0
            this.offsetInStopToken = 0
        }
    }

    override fun iterator(): CharIterator {
        return Iterator()
    }

    override fun reverseIterator(): CharIterator {
        return ReverseIterator()
    }

    override fun toString(): String {
        val builder = StringBuilder()
        // With words "abc","de", start offset 1 and stop offset 1, this builds "bc" plus "d",
        // giving "bcd".
        for (i in startToken..stopToken) {
            var word = words[i].word
            if (i == startToken) {
                word = word.substring(offsetInStartToken)
            }
            if (i == stopToken) {
                // The stop offset counts in the whole token, of which the start offset may have cut the head.
                word = word.substring(0, offsetInStopToken - if (i == startToken) offsetInStartToken else 0)
            }
            builder.append(word)
        }
        return builder.toString()
    }

    private inner class Iterator : CharIterator {
        private var token: Int = startToken
        private var nextOffset: Int = offsetInStartToken

        init {
            normalize()
        }

        override fun next(): Char {
            val c = words[token].word.get(nextOffset)
            nextOffset++
            normalize()
            return c
        }

        override fun hasNext(): Boolean {
            // Before the stop token, normalize() has already left a readable character, so only
            // the stop token needs the exclusive offset bound.
            return token < stopToken || (token == stopToken && nextOffset < offsetInStopToken)
        }

        private fun normalize() {
            val w = words
            // This loops instead of stepping once so that empty tokens are passed over. Running
            // past stopToken ends the walk.
            while (token <= stopToken && nextOffset >= w[token].word.length) {
                nextOffset = 0
                token++
            }
        }
    }

    private inner class ReverseIterator : CharIterator {
        private var token: Int = stopToken
        /**
         * offsetInStopToken is exclusive, so the last readable character is one before it. An
         * offset of 0 gives -1, which normalize() moves to the previous token.
         */
        private var nextOffset: Int = offsetInStopToken - 1

        init {
            normalize()
        }

        override fun next(): Char {
            val c = words.get(token).word.get(nextOffset)
            nextOffset--
            normalize()
            return c
        }

        override fun hasNext(): Boolean {
            return token > startToken || (token == startToken && nextOffset >= offsetInStartToken)
        }

        private fun normalize() {
            val w = words
            while (token >= startToken && nextOffset < 0) {
                token--
                if (token >= startToken) {
                    nextOffset = w.get(token).word.length - 1
                }
            }
        }
    }
}
