/*
 * Parses filter-language text once, at construction, and keeps the result for highlighting,
 * completion and execution. tokenize splits the text into positioned tokens, and the inner Parser,
 * run from init, builds a Node tree by recursive descent (or, then adjacency, then single terms).
 * While it parses, the Parser fills the shared errorList, keywordTokens and sortItems. execute
 * refuses the query if any error was recorded. Otherwise it folds the tree into a T through the
 * caller's combinators and the bundle's field and tuple executors, then applies the sort items.
 */
package jetbrains.gap.filter.query

import jetbrains.gap.filter.query.context.execute.ExecutableContextBundle
import jetbrains.gap.filter.query.context.execute.FieldExecutor
import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.gap.filter.query.context.execute.ValueMatcher
import jetbrains.gap.filter.query.execute.ExecutionException

/**
 * A query in the filter language, read against the fields of one bundle:
 *
 *     name: {Hub Admins} has: users or is: allUsers  access(project: Hub, with: Admin)  sort by: name desc
 *
 * Terms side by side must all hold, "or" joins alternatives, "not" negates the term after it,
 * parentheses group, "field: a, b"
 * takes either value, a bare word is looked up in the bundle's primary fields, values with spaces
 * or special characters go in braces or quotes. Parse errors are kept, not thrown, so the text
 * can still be highlighted and completed; execute refuses a query that has them.
 */
class FilterQuery(val text: String, val context: ExecutableContextBundle<*>) {

    /**
     * A WORD runs up to whitespace or one of : , ( ) { and the double quote; a lone closing brace
     * does not end a word.
     */
    enum class TokenType { WORD, BRACED, QUOTED, COLON, COMMA, LPAREN, RPAREN }

    /**
     * start is inclusive and end exclusive, both offsets into the query text; text is the raw
     * slice, brackets included.
     */
    class Token(val type: TokenType, val text: String, val start: Int, val end: Int) {
        /**
         * The value a word, braced or quoted token stands for, without its brackets.
         */
        val value: String
            get() = when (type) {
                // The closing bracket is dropped only when it is there, so an unclosed "{Hub"
                // still gives "Hub" and a lone "{" gives an empty value.
                TokenType.BRACED, TokenType.QUOTED -> text.substring(1, if (text.length > 1 && text.last() == text.first().closing()) text.length - 1 else text.length)
                else -> text
            }

        val isValue: Boolean
            get() = type == TokenType.WORD || type == TokenType.BRACED || type == TokenType.QUOTED

        /**
         * Only WORD tokens can be keywords, so a braced {or} or a quoted "or" is an ordinary
         * value.
         */
        fun isKeyword(word: String) = type == TokenType.WORD && text.equals(word, ignoreCase = true)
    }

    class ParseError(val start: Int, val end: Int, val message: String)

    /**
     * start and end span the whole term, from its first token to its last.
     */
    sealed class Node(val start: Int, val end: Int)

    /**
     * "field: v1, v2"; values is empty when nothing follows the colon yet.
     */
    class FieldTerm(val field: Token, val values: List<Token>, start: Int, end: Int) : Node(start, end)

    class BareTerm(val value: Token) : Node(value.start, value.end)

    /**
     * Each argument pairs its name with its value; the value is null when nothing followed the
     * colon.
     */
    class TupleTerm(val name: Token, val arguments: List<Pair<Token, Token?>>, start: Int, end: Int) : Node(start, end)

    /**
     * operands is never empty here, since first() and last() would throw on it; the parser builds
     * And only from two or more terms.
     */
    class And(val operands: List<Node>) : Node(operands.first().start, operands.last().end)

    class Or(val operands: List<Node>) : Node(operands.first().start, operands.last().end)

    /**
     * start is that of the not keyword, so the span covers it.
     */
    class Not(val operand: Node, start: Int) : Node(start, operand.end)

    /**
     * asc is true for asc, false for desc and null when no direction was given.
     */
    class SortItem(val field: Token, val asc: Boolean?, val direction: Token?)

    val tokens: List<Token> = tokenize(text)

    private val errorList = ArrayList<ParseError>()

    val errors: List<ParseError>
        get() = errorList

    /**
     * Tokens of the "sort by:" clause and of "or"/"and"/"not" that highlight shows as keywords.
     */
    val keywordTokens = ArrayList<Token>()

    val sortItems = ArrayList<SortItem>()

    val root: Node?

    init {
        // root is assigned here rather than inline so that the parser runs after tokens,
        // errorList, keywordTokens and sortItems are initialised above; the Parser writes into the
        // last three, and moving this block above them would leave them null.
        val parser = Parser()
        root = parser.parseQuery()
    }

    /**
     * True when the query is a single term of an identity field with a single value, e.g.
     * "id: 42": it names one item.
     */
    val isSingleton: Boolean
        get() = root is FieldTerm && root.values.size == 1 && root.field.text in context.identityFields

    /**
     * Runs the query: all gives the unfiltered result, and and or combine two results, not gives
     * what a result leaves out. Sorting of the "sort by:" clause is applied last, its first field
     * being the main order.
     */
    fun <T> execute(all: () -> T, and: (T, T) -> T, or: (T, T) -> T, not: (T) -> T): T {
        // Only the first parse error is reported, with its start offset.
        errors.firstOrNull()?.let { throw ExecutionException("${it.message} at ${it.start}") }
        // A query with no terms, such as an empty text or only "sort by: name", yields all().
        val result = root?.let { run(it, and, or, not) } ?: all()
        // Items are applied last to first, so for "sort by: name, id" the id sort runs first and
        // the name sort last; name is the main order, with id breaking ties only where the name
        // sort keeps equal items in place.
        return sortItems.asReversed().fold(result) { acc, item ->
            @Suppress("UNCHECKED_CAST")
            val sort = context.sorts[item.field.text] as Sort<T>? ?: throw ExecutionException("Unknown sort field [${item.field.text}]")
            sort.sort(acc, item.asc)
        }
    }

    /**
     * Walks the tree bottom-up: each FieldTerm, BareTerm and TupleTerm becomes a result from the
     * executors, cast unchecked to the caller's T, and And, Or and Not fold those results with the
     * supplied functions.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> run(node: Node, and: (T, T) -> T, or: (T, T) -> T, not: (T) -> T): T = when (node) {
        is And -> node.operands.map { run(it, and, or, not) }.reduce(and)
        is Or -> node.operands.map { run(it, and, or, not) }.reduce(or)
        is Not -> not(run(node.operand, and, or, not))
        is FieldTerm -> {
            val executors = context.fieldExecutors[node.field.text]
                    ?: throw ExecutionException("Unknown field [${node.field.text}]")
            // Several values of one field are alternatives: "name: a, b" runs a and b separately
            // and joins them with or. A value that no executor reads, or whose executor returns
            // null, stops the whole query.
            node.values.map { value ->
                runField(executors, value.value) as T? ?: throw ExecutionException("[${value.value}] is not a valid value of ${node.field.text}")
            }.reduce(or)
        }
        is BareTerm -> {
            // Every primary field that has executors is tried with the word; fields that cannot
            // read it drop out, and the matches of all the others are joined with or.
            val results = context.primaryFields.mapNotNull { field ->
                context.fieldExecutors[field]?.let { runField(it, node.value.value) as T? }
            }
            if (results.isEmpty()) throw ExecutionException("Nothing matches [${node.value.value}]")
            results.reduce(or)
        }
        is TupleTerm -> {
            // Tuples of one name are told apart by their argument names: only executors whose
            // patterns name exactly the given set, in any order, are candidates.
            val names = node.arguments.map { it.first.text }.toSet()
            val named = context.tupleExecutors[node.name.text].orEmpty().filter { it.patterns.keys == names }
            // Among the candidates, one whose patterns read every value wins; failing that, the
            // first candidate is used so that the check below names the value it rejects.
            val executor = named.firstOrNull { executor -> node.arguments.all { (name, value) -> value != null && executor.patterns.getValue(name.text).matcher(value.value).matches } }
                    ?: named.firstOrNull() ?: throw ExecutionException("Unknown ${node.name.text}(${names.joinToString()})")
            // value is not null here: an argument with no value always records a parse error, and
            // execute throws on errors before run. A repeated argument name keeps its later value
            // in the map.
            val matchers = node.arguments.associate { (name, value) ->
                val matcher = executor.patterns.getValue(name.text).matcher(value!!.value)
                if (!matcher.matches) throw ExecutionException("[${value.value}] is not a valid value of ${name.text}")
                name.text to matcher
            }
            executor.execute(matchers) as T
        }
    }

    // The first executor whose pattern reads the value runs; null when none does.
    private fun runField(executors: List<FieldExecutor>, value: String): Any? {
        for (executor in executors) {
            val matcher: ValueMatcher<*> = executor.pattern.matcher(value)
            if (matcher.matches) {
                // Later executors are not tried, even if this one returns null.
                return executor.execute(matcher.value)
            }
        }
        return null
    }

    /**
     * Recursive descent over tokens with one cursor, pos; each parse method leaves pos just past
     * what it consumed and records problems instead of throwing.
     */
    private inner class Parser {
        private var pos = 0

        /**
         * Past the end this gives null, which every caller treats as the end of input.
         */
        private fun peek(offset: Int = 0): Token? = tokens.getOrNull(pos + offset)

        private fun next(): Token = tokens[pos++]

        private fun error(token: Token?, message: String) {
            // A null token means the input ran out, so the error gets zero length at the end of
            // the text.
            errorList += ParseError(token?.start ?: text.length, token?.end ?: text.length, message)
        }

        /**
         * A token that cannot start a term is reported and skipped, and the terms on either side
         * are joined with And; for example, "a ) b" gives And(a, b) plus an error at ")".
         */
        fun parseQuery(): Node? {
            var node: Node? = null
            while (pos < tokens.size) {
                if (atSortClause()) {
                    parseSort()
                    break
                }
                val parsed = parseOr()
                if (parsed != null) {
                    node = if (node == null) parsed else And(listOf(node, parsed))
                } else {
                    error(peek(), "Unexpected [${peek()?.text}]")
                    pos++
                }
            }
            return node
        }

        /**
         * Case is ignored, so "Sort By:" counts; without the colon, sort and by are ordinary
         * words.
         */
        private fun atSortClause() = peek()?.isKeyword("sort") == true && peek(1)?.isKeyword("by") == true && peek(2)?.type == TokenType.COLON

        /**
         * After "sort by:" come comma-separated WORD fields, each with an optional asc or desc.
         * The clause must end the query, so anything left over becomes one error and is skipped.
         * After a missing field the rest of the text stays unparsed, because parseQuery stops at
         * the clause.
         */
        private fun parseSort() {
            keywordTokens += listOf(next(), next(), next())
            do {
                val field = peek()
                if (field == null || field.type != TokenType.WORD) {
                    error(field, "A sort field is expected")
                    return
                }
                pos++
                val direction = peek()?.takeIf { it.isKeyword("asc") || it.isKeyword("desc") }
                if (direction != null) {
                    pos++
                    keywordTokens += direction
                }
                sortItems += SortItem(field, direction?.let { it.isKeyword("asc") }, direction)
            } while (peek()?.type == TokenType.COMMA && next().let { true })
            if (pos < tokens.size) {
                error(peek(), "Nothing may follow the sort clause")
                pos = tokens.size
            }
        }

        /**
         * or binds looser than adjacency, so "a b or c" is Or(And(a, b), c). A dangling "or" is
         * reported and the alternatives read so far are kept, possibly as an Or of one.
         */
        private fun parseOr(): Node? {
            val first = parseAnd() ?: return null
            val operands = arrayListOf(first)
            while (peek()?.isKeyword("or") == true) {
                keywordTokens += next()
                operands += parseAnd() ?: run { error(peek(), "A term is expected after or"); return Or(operands) }
            }
            return if (operands.size == 1) first else Or(operands)
        }

        private fun parseAnd(): Node? {
            val operands = ArrayList<Node>()
            while (true) {
                val token = peek() ?: break
                // A term list ends at or, at ")" (left for the enclosing group), at a sort clause
                // or at a token that starts no term.
                if (token.isKeyword("or") || token.type == TokenType.RPAREN || atSortClause()) break
                // An "and" between terms is skipped; a leading "and" falls through to parsePrimary
                // and becomes a bare word.
                if (token.isKeyword("and") && operands.isNotEmpty()) {
                    keywordTokens += next()
                    continue
                }
                operands += parsePrimary() ?: break
            }
            return when (operands.size) {
                0 -> null
                1 -> operands[0]
                else -> And(operands)
            }
        }

        private fun parsePrimary(): Node? {
            val token = peek() ?: return null
            when {
                token.type == TokenType.LPAREN -> {
                    pos++
                    val inner = parseOr()
                    // A missing ")" is reported, but the group is kept.
                    if (peek()?.type == TokenType.RPAREN) pos++ else error(peek(), "A closing parenthesis is expected")
                    // For "()" both parentheses are consumed, the error is recorded and null is
                    // returned.
                    if (inner == null) error(token, "An empty group")
                    return inner
                }
                // The name must touch the parenthesis: "access(x: y)" is a tuple, while "access
                // (x: y)" is a bare word followed by a group.
                token.type == TokenType.WORD && peek(1)?.type == TokenType.LPAREN && peek(1)!!.start == token.end -> {
                    pos += 2
                    return parseTuple(token)
                }
                token.type == TokenType.WORD && peek(1)?.type == TokenType.COLON -> {
                    pos += 2
                    val values = ArrayList<Token>()
                    // The sort check keeps "name: sort by: id" from reading sort as the value.
                    if (peek()?.isValue == true && !atSortClause()) {
                        values += next()
                        while (peek()?.type == TokenType.COMMA) {
                            pos++
                            val value = peek()
                            // After a comma with no value the error is recorded and the loop still
                            // looks for further commas.
                            if (value?.isValue == true) values += next() else error(value, "A value is expected")
                        }
                    }
                    // With no values the term ends at the colon, so it still spans "name:".
                    val end = values.lastOrNull()?.end ?: tokens[pos - 1].end
                    if (values.isEmpty()) error(tokens[pos - 1], "A value of ${token.text} is expected")
                    return FieldTerm(token, values, token.start, end)
                }
                // not is a keyword only when another term follows: "not: x" is a field named not,
                // and "not" at the end or before "or" is a bare word.
                token.isKeyword("not") && peek(1)?.let { it.type != TokenType.COLON && !it.isKeyword("or") } == true -> {
                    keywordTokens += next()
                    // When no operand follows, the not token stays in keywordTokens and null is
                    // returned.
                    return Not(parsePrimary() ?: run { error(peek(), "A term is expected after not"); return null }, token.start)
                }
                token.isValue -> {
                    pos++
                    return BareTerm(token)
                }
                else -> return null
            }
        }

        /**
         * Reads "name: value" pairs up to ")", with optional commas between them. A missing value
         * gives a pair with null, and any other stray token is reported and skipped. A missing ")"
         * ends the tuple at the end of the text.
         */
        private fun parseTuple(name: Token): Node {
            val arguments = ArrayList<Pair<Token, Token?>>()
            while (true) {
                val field = peek()
                if (field == null) {
                    error(null, "A closing parenthesis is expected")
                    break
                }
                if (field.type == TokenType.RPAREN) {
                    pos++
                    break
                }
                if (field.type == TokenType.WORD && peek(1)?.type == TokenType.COLON) {
                    pos += 2
                    val value = peek()?.takeIf { it.isValue }
                    if (value != null) pos++ else error(peek(), "A value of ${field.text} is expected")
                    arguments += field to value
                    if (peek()?.type == TokenType.COMMA) pos++
                } else {
                    error(field, "An argument is expected")
                    pos++
                }
            }
            // The span ends at the last token consumed, which is the ")" when there is one.
            return TupleTerm(name, arguments, name.start, tokens[pos - 1].end)
        }
    }

    companion object {
        /**
         * A quote is closed by the same character.
         */
        private fun Char.closing() = if (this == '{') '}' else this

        /**
         * For example, "name: {Hub Admins}" gives WORD 0..4, COLON 4..5 and BRACED 6..18;
         * whitespace produces no token.
         */
        fun tokenize(text: String): List<Token> {
            val result = ArrayList<Token>()
            var i = 0
            while (i < text.length) {
                val c = text[i]
                val start = i
                when {
                    c.isWhitespace() -> { i++; continue }
                    c == ':' -> { result += Token(TokenType.COLON, ":", i, i + 1); i++ }
                    c == ',' -> { result += Token(TokenType.COMMA, ",", i, i + 1); i++ }
                    c == '(' -> { result += Token(TokenType.LPAREN, "(", i, i + 1); i++ }
                    c == ')' -> { result += Token(TokenType.RPAREN, ")", i, i + 1); i++ }
                    c == '{' || c == '"' -> {
                        val close = text.indexOf(c.closing(), i + 1)
                        // An unclosed brace or quote takes the rest of the text, so "{Hub x" is a
                        // single BRACED token.
                        i = if (close < 0) text.length else close + 1
                        result += Token(if (c == '{') TokenType.BRACED else TokenType.QUOTED, text.substring(start, i), start, i)
                    }
                    else -> {
                        while (i < text.length && !text[i].isWhitespace() && text[i] !in ":,(){\"") i++
                        result += Token(TokenType.WORD, text.substring(start, i), start, i)
                    }
                }
            }
            return result
        }
    }
}
