/*
 * Turns a parsed FilterQuery into styled ranges for display. It walks the term tree, then adds the
 * keyword tokens, the sort fields and the recorded parse errors. Field, tuple and sort names are
 * checked against the query's bundle, and nothing is executed.
 */
package jetbrains.gap.filter.query.highlight

import jetbrains.gap.filter.query.FilterQuery

/**
 * The styles of a query's text, in text order: field names, their values, bare words, keywords,
 * and errors where the query cannot be read or names an unknown field.
 */
fun highlight(query: FilterQuery): List<HighlightRange> {
    val ranges = ArrayList<HighlightRange>()
    fun add(token: FilterQuery.Token, style: HighlightStyle, title: String? = null) {
        ranges += HighlightRange(token.start, token.end - token.start, style, title)
    }
    fun walk(node: FilterQuery.Node) {
        when (node) {
            is FilterQuery.And -> node.operands.forEach { walk(it) }
            is FilterQuery.Or -> node.operands.forEach { walk(it) }
            is FilterQuery.Not -> walk(node.operand)
            is FilterQuery.FieldTerm -> {
                // Only the name is checked; values are styled as FIELD_VALUE even when no executor
                // would read them.
                if (node.field.text in query.context.fieldExecutors) {
                    add(node.field, HighlightStyle.FIELD_NAME)
                } else {
                    add(node.field, HighlightStyle.ERROR, "Unknown field [${node.field.text}]")
                }
                node.values.forEach { add(it, HighlightStyle.FIELD_VALUE) }
            }
            is FilterQuery.BareTerm -> add(node.value, HighlightStyle.TEXT)
            is FilterQuery.TupleTerm -> {
                // An unknown tuple name is styled as an error but gets no title; arguments are not
                // checked.
                add(node.name, if (node.name.text in query.context.tupleExecutors) HighlightStyle.KEYWORD else HighlightStyle.ERROR)
                node.arguments.forEach { (name, value) ->
                    add(name, HighlightStyle.FIELD_NAME)
                    value?.let { add(it, HighlightStyle.FIELD_VALUE) }
                }
            }
        }
    }
    query.root?.let { walk(it) }
    query.keywordTokens.forEach { add(it, HighlightStyle.KEYWORD) }
    query.sortItems.forEach {
        add(it.field, if (it.field.text in query.context.sorts) HighlightStyle.FIELD_NAME else HighlightStyle.ERROR)
    }
    // Parse errors may overlap ranges styled above, and an error at the end of the text has zero
    // length.
    query.errors.forEach { ranges += HighlightRange(it.start, it.end - it.start, HighlightStyle.ERROR, it.message) }
    // sortedBy is stable, so ranges with the same start keep the order they were added in, a
    // token's own style ahead of an error on it.
    return ranges.sortedBy { it.startOffset }
}
