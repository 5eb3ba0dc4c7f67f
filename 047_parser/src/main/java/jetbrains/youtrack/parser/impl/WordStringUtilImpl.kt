/*
 * Joins, splits and locates tokenized words. The toString overloads all lead to the four-argument
 * form, which joins whole words and cuts the last one to a length. toWords runs a Lexer over the
 * text and returns what its Tokenizer collected. The nullable overloads return an empty string for
 * a null list, and toStrings returns null.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.IWord
import jetbrains.youtrack.parser.api.WordStringUtil
import org.springframework.stereotype.Service

@Service("wordStringUtil")
class WordStringUtilImpl : WordStringUtil {
    /**
     * Covers startIndex through the last word. An empty list gives endIndex -1, which the next
     * overload turns into an empty string.
     */
    override fun toString(words: List<IWord>, startIndex: Int): String {
        return toString(words, startIndex, words.size - 1)
    }

    override fun toString(words: List<IWord>?, startIndex: Int, endIndex: Int): String {
        if (words == null)
            return ""

        if (startIndex > endIndex) {
            return ""
        }

        if (endIndex >= 0 && words.size > endIndex) {
            val word = words[endIndex]
            // Passes the last word's span length, endOffset minus startOffset, so that word keeps
            // at most that many characters.
            return toString(words, startIndex, endIndex, word.endOffset - word.startOffset)
        }
        return ""
    }

    override fun toString(words: List<IWord>?, startIndex: Int, endIndex: Int, endOffset: Int): String {
        if (words != null) {
            val sb = StringBuilder()
            for (i in startIndex until endIndex) {
                sb.append(words[i].word)
            }
            val word = words[endIndex].word
            // endOffset is a length inside the word at endIndex, not a text position. For words
            // "ab","cd" with endIndex 1 and endOffset 1, the result is "abc".
            val length = Math.min(endOffset, word.length)
            sb.append(word.substring(0, length))
            return sb.toString()
        }
        return ""
    }

    override fun toStrings(words: List<IWord>?, startToken: Int, endToken: Int): Array<String?>? {
        if (words != null) {
            val res = arrayOfNulls<String>(endToken - startToken + 1)
            for (i in startToken..endToken) {
                res[i - startToken] = words[i].word
            }
            return res
        }
        return null
    }

    override fun getStartOffset(words: List<IWord>, wordIndex: Int): Int {
        if (words.isEmpty())
            return 0
        // An index past the end maps to where the last word ends, so callers can ask for the
        // position just after the text.
        return if (wordIndex >= words.size) words[words.size - 1].endOffset else words[wordIndex].startOffset
    }

    override fun toWords(s: String): List<IWord> {
        return toWords(s, false, false)
    }

    override fun toWords(s: String?, trim: Boolean, lineBreakAsSpace: Boolean): List<IWord> {
        val tokenizer = Tokenizer()
        val trimmed = if (trim) s?.trim() else s
        val l = Lexer(trimmed, tokenizer);
        // This is set before parse() so the option holds for the whole input.
        l.setLineBreakAsSpace(lineBreakAsSpace)
        l.parse()
        return tokenizer.result
    }
}
