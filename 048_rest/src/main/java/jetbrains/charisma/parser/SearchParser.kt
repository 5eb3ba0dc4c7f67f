/*
 * Turns query text into terms. parse hands the text to a Reader, which scans it once from left to
 * right with a single cursor and records each term with its offsets. SearchAssist uses those
 * offsets for styling, and IssueMatcher uses the terms for matching. At each position the reader
 * tries, in order: "sort by" or "order by", "has", "or", '#', a field name followed by a colon,
 * and finally a plain word or an issue id. The known fields are rebuilt on each call, and Reader
 * sorts them longest name first.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.BaseFields
import jetbrains.youtrack.api.parser.AliasFlag
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.persistent.XdIssueFolder
import jetbrains.youtrack.persistent.XdProject

/**
 * Reads the search language:
 * - `field: value, value` (a field name of several words, or a value, may be written in braces:
 *   `{Fix versions}: {1.0 beta}`);
 * - `#value` (`#Unresolved`, `#Resolved`, `#me`, or a value of any field);
 * - an issue id such as `DEMO-12`;
 * - `sort by: field asc, field desc` (also `order by:`);
 * - `has: field, -field` (the issue has a value of the field, or none);
 * - `or` between terms: either side matches;
 * - any other word is text that the summary, the description or a comment contains.
 */
class SearchParser {
    /**
     * A null query is read as empty and gives no terms. Null folders are read as none.
     */
    fun parse(folders: Iterable<Entity>?, query: String?, context: Context): ParseResult {
        val text = query ?: ""
        return ParseResult(text, folders?.toList() ?: emptyList(), Reader(text, knownFields()).read())
    }

    /** The fields a search can name: the issue's attributes, the custom fields, then the fields the parts bring. */
    fun knownFields(): List<SearchField> =
            IssueAttribute.values().flatMap { a -> a.names.map { SearchField(it, a, null) } } +
                    XdCustomFieldPrototype.all().asSequence().map { SearchField(it.name, null, it) }.toList() +
                    BaseFields.all.filter { it.allows(AliasFlag.FILTER) }.map { SearchField(it.name, null, null, it) }

    /** Completions for the word at the caret, in the projects of the folders (all visible projects without one). */
    fun suggest(folders: Iterable<Entity>, query: String, context: Context, caret: Int, limit: Int): List<SuggestItem> =
            SearchAssist(this).suggest(query, caret, projectsOf(folders), limit)

    /**
     * The query is parsed with the given folders, then each term is mapped to its ranges.
     */
    fun getStyleRanges(folders: Iterable<Entity>, query: String, context: Context): List<StyleRange> =
            SearchAssist(this).styleRanges(parse(folders.toList(), query, context))

    /**
     * Uses the project folders if there are any. Otherwise it uses every project in which the
     * logged-in user may read issues, which is none when nobody is logged in.
     */
    private fun projectsOf(folders: Iterable<Entity>): List<XdProject> {
        val projects = folders.map { it.toXd<XdIssueFolder>() }.filterIsInstance<XdProject>()
        if (projects.isNotEmpty()) return projects
        return XdProject.all().asSequence().filter { p ->
            xdLoggedInUserOrNull?.hasPermissionInProject(Permission.READ_ISSUE, p) == true
        }.toList()
    }

    /**
     * Returns the first match in knownFields order, so when names clash an attribute wins over a
     * custom field, and a custom field over a base field.
     */
    fun findField(name: String): SearchField? = knownFields().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    private class Reader(val text: String, fields: List<SearchField>) {
        /**
         * sortedByDescending is stable, so names of equal length keep their knownFields order.
         */
        private val fields = fields.sortedByDescending { it.name.length }
        /**
         * The single cursor: every read method starts at i and leaves it just after the text it
         * consumed.
         */
        private var i = 0
        private val n = text.length
        private val terms = ArrayList<Term>()

        fun read(): List<Term> {
            while (true) {
                skipSpaces()
                if (i >= n) break
                val start = i
                when {
                    matchKeyword("sort by") || matchKeyword("order by") -> readSort(start)
                    matchKeyword("has") -> readHas(start)
                    // "or" counts only after some term and before whitespace. A leading "or", a
                    // final "or" and words such as "order" are read as text. For example, "a or b"
                    // gives a text term, an or term and another text term.
                    terms.isNotEmpty() && text.regionMatches(i, "or", 0, 2, ignoreCase = true) && i + 2 < n && text[i + 2].isWhitespace() -> {
                        i += 2
                        terms += OrTerm(start, i)
                    }
                    // The value runs to the next whitespace, commas included, so "#Open,Fixed" is
                    // a single value.
                    text[i] == '#' -> {
                        i++
                        val word = readWord(stopAtComma = false)
                        terms += HashTerm(start, i, word)
                    }
                    else -> readFieldOrText(start)
                }
            }
            return terms
        }

        private fun skipSpaces() {
            while (i < n && text[i].isWhitespace()) i++
        }

        /** At a keyword followed by a colon: moves past the colon. */
        private fun matchKeyword(keyword: String): Boolean {
            // The keyword is matched ignoring case; then spaces (not other whitespace) may follow,
            // and then a colon is required. "sort by" without a colon falls through to the other
            // branches.
            if (!text.regionMatches(i, keyword, 0, keyword.length, ignoreCase = true)) return false
            var j = i + keyword.length
            while (j < n && text[j] == ' ') j++
            if (j < n && text[j] == ':') {
                i = j + 1
                return true
            }
            return false
        }

        private fun readFieldOrText(start: Int) {
            // a known field name (several words allowed), braced or not, then a colon
            val braced = text[i] == '{'
            if (braced) {
                // If no colon follows the braced name, the branch falls through, and readWord then
                // reads the braced text as a text term.
                val close = text.indexOf('}', i)
                if (close > 0) {
                    var j = close + 1
                    while (j < n && text[j] == ' ') j++
                    if (j < n && text[j] == ':') {
                        val name = text.substring(i + 1, close)
                        // An unknown braced name leaves field null, and readValues records an
                        // UnknownFieldTerm.
                        val field = fields.firstOrNull { it.name.equals(name.trim(), true) }
                        i = j + 1
                        readValues(start, field, name, close + 1)
                        return
                    }
                }
            } else {
                // Field names are tried longest first, and a name counts only if spaces and then a
                // colon follow it.
                for (field in fields) {
                    if (text.regionMatches(i, field.name, 0, field.name.length, ignoreCase = true)) {
                        var j = i + field.name.length
                        while (j < n && text[j] == ' ') j++
                        if (j < n && text[j] == ':') {
                            // nameEnd stops before the spaces, so the "field" style covers only
                            // the name.
                            val nameEnd = i + field.name.length
                            i = j + 1
                            readValues(start, field, field.name, nameEnd)
                            return
                        }
                    }
                }
            }
            // Stops at a colon so that "Foo: x" is recognised as an unknown field.
            val word = readWord(stopAtComma = false, stopAtColon = true)
            if (i < n && text[i] == ':') {
                // an unknown field name
                i++
                readValues(start, null, word.text, word.end)
                return
            }
            // A word shaped like an issue id becomes an IdTerm only if that issue exists;
            // otherwise it stays text.
            val issue = if (ISSUE_ID.matches(word.text)) XdIssue.findById(word.text) else null
            terms += if (issue != null) IdTerm(start, word.end, issue.entity) else TextTerm(start, word.end, word.text)
        }

        /**
         * Values are separated by commas, with spaces allowed around them, and each value stops at
         * whitespace. So "State: Open Fixed" gives the value "Open" followed by a text term
         * "Fixed".
         */
        private fun readValues(start: Int, field: SearchField?, name: String, nameEnd: Int) {
            val values = ArrayList<Word>()
            while (true) {
                skipSpaces()
                if (i >= n) break
                values += readWord(stopAtComma = true)
                var j = i
                while (j < n && text[j] == ' ') j++
                if (j < n && text[j] == ',') {
                    i = j + 1
                } else {
                    break
                }
            }
            // The term ends after its last value, or just after the colon when there are no
            // values.
            terms += if (field == null) UnknownFieldTerm(start, i, name) else FieldTerm(start, i, field, nameEnd, values)
        }

        private fun readSort(start: Int) {
            // keywordEnd lies just after the colon, so the keyword style also covers the colon.
            val keywordEnd = i
            val specs = ArrayList<SortSpec>()
            while (true) {
                skipSpaces()
                if (i >= n) break
                val nameStart = i
                var field: SearchField? = null
                var nameWord: Word? = null
                if (text[i] == '{') {
                    val braced = readWord(stopAtComma = true)
                    nameWord = braced
                    // A braced sort name is looked up by its inner text, ignoring case.
                    field = fields.firstOrNull { it.name.equals(braced.text, true) }
                } else {
                    for (f in fields) {
                        if (text.regionMatches(i, f.name, 0, f.name.length, ignoreCase = true)
                                && (i + f.name.length == n || !text[i + f.name.length].isLetterOrDigit())) {
                            field = f
                            nameWord = Word(text.substring(i, i + f.name.length), i, i + f.name.length)
                            i += f.name.length
                            break
                        }
                    }
                    // An unknown name is read as a word and keeps a null field, so it is styled as
                    // an error.
                    if (nameWord == null) nameWord = readWord(stopAtComma = true)
                }
                var j = i
                while (j < n && text[j] == ' ') j++
                var ascending = true
                var direction: IntRange? = null
                // The default is ascending. A direction word counts only when it is followed by a
                // non-alphanumeric character; its range is kept in direction.
                for ((word, asc) in listOf("asc" to true, "desc" to false)) {
                    if (text.regionMatches(j, word, 0, word.length, true) && (j + word.length == n || !text[j + word.length].isLetterOrDigit())) {
                        ascending = asc
                        direction = j until j + word.length
                        i = j + word.length
                    }
                }
                specs += SortSpec(field, nameWord ?: Word("", nameStart, nameStart), ascending, direction)
                j = i
                while (j < n && text[j] == ' ') j++
                if (j < n && text[j] == ',') i = j + 1 else break
            }
            terms += SortTerm(start, i, keywordEnd, specs)
        }

        private fun readHas(start: Int) {
            val specs = ArrayList<HasSpec>()
            while (true) {
                skipSpaces()
                if (i >= n) break
                // A leading '-' asks for issues with no value of the field.
                val negative = text[i] == '-'
                if (negative) i++
                val name = fields.firstOrNull { f ->
                    text.regionMatches(i, f.name, 0, f.name.length, ignoreCase = true) && (i + f.name.length == n || !text[i + f.name.length].isLetterOrDigit())
                }?.let { f -> Word(text.substring(i, i + f.name.length), i, i + f.name.length).also { i = it.end } } ?: readWord(stopAtComma = true)
                // The field is looked up again by the word's text, so a braced name, read without
                // its braces, is found too.
                specs += HasSpec(fields.firstOrNull { it.name.equals(name.text.trim(), true) }, name, negative)
                var j = i
                while (j < n && text[j] == ' ') j++
                if (j < n && text[j] == ',') i = j + 1 else break
            }
            terms += HasTerm(start, i, specs)
        }

        /** A braced value, or characters up to a space (or a comma or colon when asked). */
        private fun readWord(stopAtComma: Boolean, stopAtColon: Boolean = false): Word {
            // An unterminated brace runs to the end of the text. For "{1.0 beta}" the text is "1.0
            // beta", and end lies past the '}'.
            if (i < n && text[i] == '{') {
                val close = text.indexOf('}', i + 1)
                val end = if (close < 0) n else close
                val word = Word(text.substring(i + 1, end), i, if (close < 0) n else close + 1)
                i = word.end
                return word
            }
            val start = i
            while (i < n && !text[i].isWhitespace() && !(stopAtComma && text[i] == ',') && !(stopAtColon && text[i] == ':')) i++
            return Word(text.substring(start, i), start, i)
        }
    }

    companion object {
        /**
         * A letter, then letters, digits or underscores, a dash, and digits, as in "DEMO-12".
         */
        val ISSUE_ID = Regex("^[A-Za-z][A-Za-z0-9_]*-\\d+$")
    }
}
