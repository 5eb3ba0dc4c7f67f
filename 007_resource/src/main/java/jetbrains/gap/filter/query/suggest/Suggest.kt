/*
 * Works out completions from the tokens around the caret, without using the parse tree. The token
 * under the caret gives the typed prefix and the range to replace. The tokens before it decide
 * which case applies: a field value is being typed (found by fieldBefore, plus
 * tupleArgumentPatterns inside an open tuple), a field name is being edited, or anything may go.
 * Values come from the patterns' suggest through valueItems and toItem, and names from fieldItems.
 */
package jetbrains.gap.filter.query.suggest

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.context.NameOption
import jetbrains.gap.filter.query.context.execute.ValuePattern

/**
 * Completions at the caret: values of the field whose value is being typed, else field and tuple
 * names starting with the typed word (primary fields first) and the values of the primary fields.
 */
fun suggest(query: FilterQuery, caret: Int): Sequence<SuggestItem> {
    val tokens = query.tokens
    // Only value tokens count and both ends are inclusive, so a caret just after "adm" still
    // completes it; a caret on whitespace or punctuation finds no token.
    val index = tokens.indexOfFirst { caret >= it.start && caret <= it.end && it.isValue }
    val token = tokens.getOrNull(index)
    // The 1 skips an opening brace or quote: "{Hub Ad|" starting at 10 with the caret at 17 keeps
    // 17-10-1 = 6 characters, "Hub Ad"; a caret before the brace gives -1, raised to 0.
    val typed = token?.let { it.value.take((caret - it.start - if (it.type == FilterQuery.TokenType.WORD) 0 else 1).coerceAtLeast(0)) } ?: ""
    val start = token?.start ?: caret
    val end = token?.end ?: caret
    val context = query.context

    // the field whose value is at the caret: "field: va|" or "field: a, va|" or "field: |"
    val before = tokens.filter { it.end <= (token?.start ?: caret) }
    // A token followed by a colon is a field name being edited, not a value, so no field applies.
    val field = fieldBefore(before, token != null && tokens.getOrNull(index + 1)?.type == FilterQuery.TokenType.COLON)
    if (field != null) {
        val patterns = context.fieldExecutors[field]?.filter { !it.hidden }?.map { it.pattern }.orEmpty() +
                tupleArgumentPatterns(query, before, field)
        return patterns.asSequence().flatMap { valueItems(it, typed, start, end) }
    }
    // Here the replacement runs over the colon so that inserting "name: " does not leave a second
    // one.
    if (token != null && tokens.getOrNull(index + 1)?.type == FilterQuery.TokenType.COLON) {
        return fieldItems(query, typed, start, tokens[index + 1].end)
    }
    return fieldItems(query, typed, start, end) +
            context.primaryFields.asSequence().flatMap { name ->
                context.fieldExecutors[name].orEmpty().filter { !it.hidden }.asSequence().flatMap { valueItems(it.pattern, typed, start, end) }
            }
}

/**
 * For "name: a, b|" the list is name : a , so i steps from 3 to 1, finds the colon with a WORD
 * before it and gives name; for "name: a b|" it gives null.
 */
private fun fieldBefore(before: List<FilterQuery.Token>, isFieldName: Boolean): String? {
    if (isFieldName) return null
    var i = before.size - 1
    // skip "a, b, " back to the colon
    while (i >= 1 && before[i].type == FilterQuery.TokenType.COMMA && before[i - 1].isValue) i -= 2
    if (i >= 1 && before[i].type == FilterQuery.TokenType.COLON && before[i - 1].type == FilterQuery.TokenType.WORD) {
        return before[i - 1].text
    }
    return null
}

// Inside "name(" the argument patterns of the tuples of that name apply.
private fun tupleArgumentPatterns(query: FilterQuery, before: List<FilterQuery.Token>, argument: String): List<ValuePattern<*>> {
    // open < 1 covers both no "(" and a "(" with no token before it to name the tuple; a ")" after
    // it means the tuple is closed.
    val open = before.indexOfLast { it.type == FilterQuery.TokenType.LPAREN }
    if (open < 1 || before.drop(open).any { it.type == FilterQuery.TokenType.RPAREN }) return emptyList()
    val tuples = query.context.tupleExecutors[before[open - 1].text].orEmpty()
    // An argument name shared by several tuples of that name may give the same pattern more than
    // once; distinct keeps one.
    return tuples.mapNotNull { it.patterns[argument] }.distinct()
}

private fun valueItems(pattern: ValuePattern<*>, typed: String, start: Int, end: Int): Sequence<SuggestItem> =
    pattern.suggest(typed).asSequence().map { it.toItem(typed, start, end) }

private fun NameOption.toItem(typed: String, start: Int, end: Int): SuggestItem {
    // Values that the tokenizer would split are wrapped in braces, and shift moves the match range
    // past the opening brace. For example, "Hub Admins" at start 10 becomes "{Hub Admins}", with
    // the caret at 10+12+1 = 23, after the suffix space.
    val option = if (value.any { it.isWhitespace() || it in ":,(){}\"" }) "{$value}" else value
    val shift = if (option.length != value.length) 1 else 0
    return SuggestItem("", option, " ", description, matchingStart + shift, matchingStart + shift + typed.length,
            start + option.length + 1, start, end, group, icon)
}

private fun fieldItems(query: FilterQuery, typed: String, start: Int, end: Int): Sequence<SuggestItem> {
    val context = query.context
    // Primary fields come first, then the rest in registration order. A field whose executors are
    // all hidden is not offered, and the description comes from the first visible executor. The
    // caret goes after "name: ".
    val fields = (context.primaryFields + context.fieldExecutors.keys).distinct().asSequence()
            .filter { name -> context.fieldExecutors[name]?.any { !it.hidden } == true }
            .filter { it.startsWith(typed, ignoreCase = true) }
            .map { name ->
                SuggestItem("", name, ": ", context.fieldExecutors.getValue(name).first { !it.hidden }.description,
                        0, typed.length, start + name.length + 2, start, end, "Fields")
            }
    // Tuple names are matched the same way and put the caret just after the "(".
    val tuples = context.tupleExecutors.entries.asSequence()
            .filter { (name, executors) -> name.startsWith(typed, ignoreCase = true) && executors.any { !it.hidden } }
            .map { (name, executors) ->
                SuggestItem("", name, "(", executors.first { !it.hidden }.description, 0, typed.length, start + name.length + 1, start, end, "Functions")
            }
    return fields + tuples
}
