package jetbrains.charisma.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.BaseField
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.parser.search.SortProperty
import jetbrains.charisma.smartui.parser.search.SyntaxError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity

/** One part of a search query, with where it stands in the text. */
sealed class Term(val start: Int, val end: Int)

/** "field: value, value": an issue matches when its field has one of the values. */
class FieldTerm(start: Int, end: Int, val field: SearchField, val nameEnd: Int, val values: List<Word>) : Term(start, end)

/** "#value": an issue matches when any of its fields has the value (or: #Resolved, #Unresolved, #me). */
class HashTerm(start: Int, end: Int, val value: Word) : Term(start, end)

/** An issue id such as DEMO-12: matches that issue. */
class IdTerm(start: Int, end: Int, val issue: Entity) : Term(start, end)

/** A word of text: matches issues whose summary, description or comments contain it. */
class TextTerm(start: Int, end: Int, val text: String) : Term(start, end)

/** "sort by: field asc, field desc". */
class SortTerm(start: Int, end: Int, val keywordEnd: Int, val specs: List<SortSpec>) : Term(start, end)

/** "has: field, -field": an issue matches when it has a value of the field (with "-": when it has none). */
class HasTerm(start: Int, end: Int, val fields: List<HasSpec>) : Term(start, end)

/**
 * field is null when the name names no known field. name keeps the written text and its place, so
 * errors can mark it.
 */
class HasSpec(val field: SearchField?, val name: Word, val negative: Boolean)

/** "or" between terms: an issue matches when the terms before it or those after it match. */
class OrTerm(start: Int, end: Int) : Term(start, end)

/** A field name followed by a colon that names no field. */
class UnknownFieldTerm(start: Int, end: Int, val name: String) : Term(start, end)

/**
 * text has no braces, but start and end span the written form. "{a b}" at 0 has the text "a b",
 * start 0 and end 5.
 */
class Word(val text: String, val start: Int, val end: Int)

/**
 * directionRange is where "asc" or "desc" stands. It is null when neither is written, and the spec
 * is then ascending.
 */
class SortSpec(val field: SearchField?, val name: Word, override val ascending: Boolean, val directionRange: IntRange?) : SortProperty

/** A field that a search can name: one of the issue's own attributes, a custom field, or a field a part brings. */
class SearchField(val name: String, val attribute: IssueAttribute?, val prototype: XdCustomFieldPrototype?, val baseField: BaseField? = null) {
    override fun toString() = name
}

/** The issue's own attributes that a search can name. */
enum class IssueAttribute(val title: String, vararg val aliases: String) {
    PROJECT("project"),
    SUMMARY("summary"),
    DESCRIPTION("description"),
    REPORTER("reporter", "reported by", "created by"),
    UPDATER("updater", "updated by"),
    TAG("tag"),
    CREATED("created"),
    UPDATED("updated"),
    RESOLVED("resolved date"),
    ISSUE_ID("issue id"),
    VOTES("votes"),
    COMMENTED_BY("commented by");

    /**
     * The title comes first, then the aliases. REPORTER gives "reporter", "reported by", "created
     * by".
     */
    val names: List<String> get() = listOf(title) + aliases
}

/** A parsed search: its terms, in the order they stand, and the folders it is scoped to. */
class ParseResult(val query: String, val folders: List<Entity>, val terms: List<Term>) : IParseResult {
    /**
     * The specs of all sort terms are joined in the order they stand, even when there are several
     * "sort by:" terms.
     */
    val sortSpecs: List<SortSpec> get() = terms.filterIsInstance<SortTerm>().flatMap { it.specs }

    /**
     * This is recomputed on every read. Each unknown name is marked over its own range: the whole
     * term for UnknownFieldTerm, and only the name inside sort and has terms.
     */
    override val syntaxErrors: List<SyntaxError>
        get() = terms.flatMap { term ->
            when (term) {
                is UnknownFieldTerm -> listOf(SyntaxError(term.start, term.end, "Unknown field: ${term.name}"))
                is SortTerm -> term.specs.filter { it.field == null }.map { SyntaxError(it.name.start, it.name.end, "Unknown field: ${it.name.text}") }
                is HasTerm -> term.fields.filter { it.field == null }.map { SyntaxError(it.name.start, it.name.end, "Unknown field: ${it.name.text}") }
                else -> emptyList()
            }
        }

    /**
     * The issues are built anew on each call, with user taken as "me".
     */
    override fun getIssues(context: Context, user: Entity): Iterable<Entity> = RequestBuilder(this, context).me(user).secure().issues()
}
