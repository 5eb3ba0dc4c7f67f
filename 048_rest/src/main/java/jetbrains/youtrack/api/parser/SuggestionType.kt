package jetbrains.youtrack.api.parser

/** What a suggestion completes, by the number the suggestion items carry. */
enum class SuggestionType(val type: Int) {
    /**
     * Each number is passed to setSuggestionType, so the numbers must stay as they are.
     */
    UNKNOWN(0),
    CATEGORY_NAME(1),
    CATEGORY_VALUE(2),
    COMMAND_TYPE(3),
    ERROR(4),
    KEYWORD(5)
}
