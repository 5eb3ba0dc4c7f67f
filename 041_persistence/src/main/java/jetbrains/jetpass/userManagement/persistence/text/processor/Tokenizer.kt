/*
 * Defines how a text value is split into search tokens, with three ready-made tokenizers in the
 * companion object.
 */
package jetbrains.jetpass.userManagement.persistence.text.processor

interface Tokenizer {
    fun tokenize(original: String): Sequence<String>

    companion object {
        val SPACE_TOKENIZER = object : Tokenizer {
            // splitToSequence keeps empty pieces, so "a  b" with two spaces yields "a", "" and
            // "b".
            override fun tokenize(original: String) = original.splitToSequence(' ', '\t', '\n', '\r')
        }

        val LOGIN_TOKENIZER = object : Tokenizer {
            // This tokenizer also splits on '-' and '.', so "j.doe-adm" yields j, doe and adm.
            override fun tokenize(original: String) = original.splitToSequence(' ', '\t', '\n', '\r', '-', '.')
        }

        // Splits at the first '@' into login and domain and keeps the whole value as a token too
        val CONTACT_TOKENIZER = object : Tokenizer {
            override fun tokenize(original: String) =
                original.splitToSequence('@', limit = 2).let {
                    when {
                        it.count() >= 2 -> it + original
                        else -> sequenceOf(original)
                    }
                }
        }
    }
}
