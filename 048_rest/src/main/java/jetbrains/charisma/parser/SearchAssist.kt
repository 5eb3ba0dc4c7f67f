/*
 * Serves the query editor. styleRanges turns each term of a parsed query into ranges of a style,
 * and checks field values with isKnownValue. suggest finds the word around the caret and judges
 * from the text before it whether a value or a field name is wanted, then fills completions,
 * largely from valuesOf. valuesOf and isKnownValue resolve a field by its base field, then its
 * custom prototype, then its issue attribute, the same order IssueMatcher uses.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.parser.SuggestionType
import jetbrains.youtrack.parser.base.StyleRange
import jetbrains.youtrack.parser.base.SuggestItem
import jetbrains.youtrack.parser.base.SuggestItemImpl
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence

/** Highlighting and completion for the search language. */
internal class SearchAssist(private val parser: SearchParser) {
    /** Ranges of the query styled "field", "value", "keyword", "text" or "error". */
    fun styleRanges(result: ParseResult): List<StyleRange> = result.terms.flatMap { term ->
        when (term) {
            is FieldTerm -> listOf(StyleRange(term.start, term.nameEnd - term.start, "field", term.field.name)) +
                    term.values.map { v ->
                        val known = isKnownValue(term.field, v.text)
                        // An unknown value is styled as an error and carries a hint; a known one
                        // has no hint.
                        StyleRange(v.start, v.end - v.start, if (known) "value" else "error", if (known) null else "Unknown value")
                    }
            is HashTerm -> listOf(StyleRange(term.start, term.end - term.start, "value", null))
            is IdTerm -> listOf(StyleRange(term.start, term.end - term.start, "value", "Issue"))
            is TextTerm -> listOf(StyleRange(term.start, term.end - term.start, "text", null))
            is SortTerm -> listOf(StyleRange(term.start, term.keywordEnd - term.start, "keyword", null)) +
                    term.specs.map { s -> StyleRange(s.name.start, s.name.end - s.name.start, if (s.field != null) "field" else "error", null) }
            is UnknownFieldTerm -> listOf(StyleRange(term.start, term.end - term.start, "error", "Unknown field"))
            is OrTerm -> listOf(StyleRange(term.start, term.end - term.start, "keyword", null))
            is HasTerm -> term.fields.map { s -> StyleRange(s.name.start, s.name.end - s.name.start, if (s.field != null) "field" else "error", null) }
        }
    }

    /** Values the field can take, as written in a search. */
    fun valuesOf(field: SearchField, projects: List<XdProject>): List<String> {
        // A base field supplies its own value keys, whatever the projects.
        field.baseField?.let { return it.valueKeys() }
        // Values come from each given project's copy of the field and are written in presentation
        // form. A project without the field adds nothing.
        field.prototype?.let { prototype ->
            val values = projects.mapNotNull { it.findProjectField(prototype) }
                    .flatMap { pcf -> pcf.prototype.type.suggestValues(pcf) }
                    .map { prototype.type.present(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) }
            // Single-state fields also accept Resolved and Unresolved, as IssueMatcher does.
            val extra = if (prototype.typeName == "state[1]") listOf("Resolved", "Unresolved") else emptyList()
            // Fields whose type name starts with "user" also offer "me".
            val me = if (prototype.typeName.startsWith("user")) listOf("me") else emptyList()
            // distinct keeps the first occurrence, so the special words come before the field
            // values.
            return (extra + me + values).distinct()
        }
        return when (field.attribute) {
            IssueAttribute.PROJECT -> projects.map { it.shortName }
            // System users are left out, and "me" comes first.
            IssueAttribute.REPORTER, IssueAttribute.UPDATER, IssueAttribute.COMMENTED_BY -> listOf("me") + XdUser.all().asSequence().filter { !it.isSystem }.map { it.login }
            IssueAttribute.TAG -> XdIssueTag.all().asSequence().filter { it.isVisible() }.map { it.name }.distinct().toList()
            else -> emptyList()
        }
    }

    /**
     * Only bundle-like custom fields, projects and user attributes are checked. Any other value
     * counts as known.
     */
    private fun isKnownValue(field: SearchField, value: String): Boolean {
        field.baseField?.let { return it.findValues(value, jetbrains.charisma.smartui.persistent.Context(), null).isNotEmpty() }
        val prototype = field.prototype
        if (prototype == null) {
            return when (field.attribute) {
                // A project is known by its key, or by its name ignoring case.
                IssueAttribute.PROJECT -> XdProject.findByKey(value) != null || XdProject.all().asSequence().any { it.name.equals(value, true) }
                IssueAttribute.REPORTER, IssueAttribute.UPDATER, IssueAttribute.COMMENTED_BY -> value.equals("me", true) || XdUser.findUser(value) != null
                else -> true
            }
        }
        // Types without '[' in their name accept any text.
        if (!prototype.type.isBundleLike()) return true
        if (value == "-") return true
        // Checked against the values of every project, not only the searched ones, and against any
        // project's empty-field text.
        return valuesOf(field, XdProject.all().asSequence().toList()).any { it.equals(value, true) } ||
                XdProject.all().asSequence().any { p -> p.findProjectField(prototype)?.emptyFieldText?.equals(value, true) == true }
    }

    /**
     * For example, a type named "state[1]" counts as bundle-like.
     */
    private fun jetbrains.charisma.plugins.CustomFieldType<*, *>.isBundleLike() = name.contains('[')

    /** Completions for the word at the caret, at most [limit]. */
    fun suggest(query: String, caret: Int, projects: List<XdProject>, limit: Int): List<SuggestItem> {
        // A caret outside the query is clamped to its nearest end.
        val at = caret.coerceIn(0, query.length)
        var start = at
        // Example: for "#Op" with the caret at 3, start moves back to 1 because query[0] is '#',
        // so the prefix is "Op".
        while (start > 0 && !query[start - 1].isWhitespace() && query[start - 1] !in ":,#{") start--
        var end = at
        // end runs forward to the end of the word, so accepting a completion replaces the whole
        // word under the caret.
        while (end < query.length && !query[end].isWhitespace() && query[end] !in ":,}") end++
        val prefix = query.substring(start, at)
        // The text before the word, with trailing spaces dropped; it is used to tell whether a
        // brace is already open.
        val before = query.substring(0, start).trimEnd()
        val items = ArrayList<SuggestItem>()
        fun add(option: String, description: String, type: SuggestionType, suffix: String) {
            // Only options that begin with the prefix are added, ignoring case, and only until
            // limit is reached. Options added later are dropped first.
            if (option.startsWith(prefix, ignoreCase = true) && items.size < limit) {
                val braced = option.any { it.isWhitespace() }
                items += SuggestItemImpl().apply {
                    // Options containing whitespace are wrapped in braces, unless the user has
                    // already typed the opening brace.
                    this.option = if (braced && !before.endsWith("{")) "{$option}" else option
                    this.description = description
                    this.suffix = suffix
                    this.completionStart = start
                    this.completionEnd = end
                    this.matchingStart = 0
                    // Marks the typed prefix within the option.
                    this.matchingEnd = prefix.length
                    this.setSuggestionType(type.type)
                }
            }
        }
        // Only the text before the word is read, so a value list is recognised while its next
        // value is still being typed.
        val fieldBefore = fieldBeforeColon(query.substring(0, start))
        when {
            // After '#', the fixed words come first, then the values of every custom field.
            // Attribute and base-field values are not offered here.
            start > 0 && query[start - 1] == '#' ->
                (listOf("Unresolved", "Resolved", "me") + parser.knownFields().filter { it.prototype != null }.flatMap { valuesOf(it, projects) })
                        .distinct().forEach { add(it, "value", SuggestionType.CATEGORY_VALUE, " ") }
            fieldBefore != null -> valuesOf(fieldBefore, projects).forEach { add(it, fieldBefore.name, SuggestionType.CATEGORY_VALUE, " ") }
            else -> {
                // Each field name is described by its type name, or as "attribute". The ": "
                // suffix moves straight on to the value.
                parser.knownFields().forEach { add(it.name, if (it.prototype != null) it.prototype.typeName else "attribute", SuggestionType.CATEGORY_NAME, ": ") }
                add("sort by", "sort order", SuggestionType.KEYWORD, ": ")
            }
        }
        return items
    }

    /** The field whose values the text ends in ("State: Open, " or "State: "). */
    private fun fieldBeforeColon(text: String): SearchField? {
        // Trace for "State: Open, ": trimmed and ending in ',', it drops to "State: Open", then is
        // cut after the last space to "State:". On the next pass it ends in ':', and the head
        // "State" names the field.
        var t = text.trimEnd()
        while (true) {
            if (t.endsWith(":")) {
                val head = t.dropLast(1).trimEnd()
                // A braced name is the text between the last '{' and the '}'.
                if (head.endsWith("}")) {
                    val open = head.lastIndexOf('{')
                    return if (open >= 0) parser.findField(head.substring(open + 1, head.length - 1)) else null
                }
                // Longest names are tried first, so a multi-word name wins over a shorter name it
                // ends with. The name must not be preceded by a letter or digit, so it is never
                // matched inside a longer word.
                return parser.knownFields().sortedByDescending { it.name.length }
                        .firstOrNull { head.endsWith(it.name, ignoreCase = true) && (head.length == it.name.length || !head[head.length - it.name.length - 1].isLetterOrDigit()) }
            }
            if (t.endsWith(",")) {
                // skip the previous value back to the field's colon
                t = t.dropLast(1).trimEnd()
                // A braced value is dropped from its '{' onward. A plain value is dropped back to
                // the last space, colon or comma.
                t = if (t.endsWith("}")) t.substring(0, maxOf(0, t.lastIndexOf('{'))).trimEnd()
                else t.substring(0, t.indexOfLast { it.isWhitespace() || it == ':' || it == ',' } + 1).trimEnd()
                continue
            }
            // The text ends in neither a colon nor a comma, so the caret is not in a value list.
            return null
        }
    }
}
