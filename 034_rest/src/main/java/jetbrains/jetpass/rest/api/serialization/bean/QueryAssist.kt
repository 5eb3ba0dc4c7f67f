/*
 * Bundles a query string and caret with a parsed filter, and derives highlighting and suggestions
 * from that filter when read.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.gap.filter.query.FilterQuery
import jetbrains.gap.filter.query.highlight.HighlightRange
import jetbrains.gap.filter.query.highlight.highlight
import jetbrains.gap.filter.query.suggest.SuggestItem
import jetbrains.gap.filter.query.suggest.suggest

class QueryAssist(
        val query: String,
        val caret: Int,
        val filterQuery: FilterQuery
) {
    /**
     * Recomputed from filterQuery on every read, with nothing cached.
     */
    val styleRanges: List<HighlightRange> get() = highlight(filterQuery)
    /**
     * Recomputed on every read, with caret passed so suggestions depend on cursor position.
     */
    val suggestions: Sequence<SuggestItem> get() = suggest(filterQuery, caret)
}
