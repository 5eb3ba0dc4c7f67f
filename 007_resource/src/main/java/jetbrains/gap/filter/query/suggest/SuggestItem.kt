package jetbrains.gap.filter.query.suggest

/**
 * One completion: the text between completionStart and completionEnd is replaced by
 * prefix + option + suffix, and the caret goes to caretPosition. matchingStart and matchingEnd
 * mark the typed text inside the option.
 */
class SuggestItem(
    val prefix: String,
    val option: String,
    val suffix: String,
    val description: String?,
    val matchingStart: Int,
    val matchingEnd: Int,
    val caretPosition: Int,
    val completionStart: Int,
    val completionEnd: Int,
    val group: String? = null,
    val icon: String? = null
)
