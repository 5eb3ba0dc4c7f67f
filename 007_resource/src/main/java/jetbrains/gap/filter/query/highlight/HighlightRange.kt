package jetbrains.gap.filter.query.highlight

/**
 * A stretch of query text with the style it is shown in; the title explains an error.
 */
class HighlightRange(val startOffset: Int, val length: Int, val style: HighlightStyle, val title: String? = null)

/**
 * Each style carries its own string, separate from the constant's name.
 */
enum class HighlightStyle(val style: String) {
    FIELD_NAME("field_name"),
    FIELD_VALUE("field_value"),
    TEXT("text"),
    KEYWORD("keyword"),
    ERROR("error")
}
