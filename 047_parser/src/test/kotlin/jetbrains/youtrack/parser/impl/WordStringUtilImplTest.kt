/*
 * Checks how WordStringUtilImpl splits a query into typed words and joins a range of them back.
 * The split helper prints each word as its type's first letter, its text and its start-end
 * offsets, so one string checks type, text and range together.
 */
package jetbrains.youtrack.parser.impl

import jetbrains.youtrack.parser.api.WordType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WordStringUtilImplTest {
    private val util = WordStringUtilImpl()

    /**
     * Always passes false as toWords' second argument. For example, the token "for" at offsets 0
     * to 3 prints as T:for@0-3.
     */
    private fun split(query: String, lineBreakAsSpace: Boolean = false) =
        util.toWords(query, false, lineBreakAsSpace).map { "${it.type.name[0]}:${it.word}@${it.startOffset}-${it.endOffset}" }

    @Test
    fun `splits a query into tokens, spaces and punctuation with their offsets`() {
        // The two spaces form a single space word at 4-6, while : and # are each their own
        // punctuation word.
        assertEquals(listOf("T:for@0-3", "P::@3-4", "S: @4-6", "T:me@6-8", "S: @8-9", "P:#@9-10", "T:Open@10-14"),
            split("for:  me #Open"))
    }

    @Test
    fun `a line break is punctuation unless it is asked to be a space`() {
        assertEquals(listOf("T:a@0-1", "P:\n@1-2", "T:b@2-3"), split("a\nb"))
        assertEquals(listOf("T:a@0-1", "S: @1-2", "T:b@2-3"), split("a\nb", lineBreakAsSpace = true))
    }

    @Test
    fun `joins a range of words back, cutting the last one`() {
        val words = util.toWords("state: Open")
        assertEquals(WordType.TOKEN, words.last().type)
        assertEquals("state: Open", util.toString(words, 0))
        // The words are state, :, a space and Open, so words.size - 1 is the index of Open, and 2
        // keeps only its first two characters, giving Op.
        assertEquals("state: Op", util.toString(words, 0, words.size - 1, 2))
    }
}
