/*
 * Fills the inherited suggestion item's fields from the constructor in one init block; a space
 * always follows the option.
 */
package jetbrains.youtrack.api.parser

import jetbrains.youtrack.parser.base.SuggestItemImpl

/** A completion the search offers for the text between [completionStart] and [completionEnd]. */
class Suggestion(option: String, description: String?, completionStart: Int, completionEnd: Int, matchingEnd: Int,
                 type: SuggestionType) : SuggestItemImpl() {
    init {
        this.option = option
        this.description = description
        this.suffix = " "
        this.completionStart = completionStart
        this.completionEnd = completionEnd
        // Matching always starts at offset 0, so only matchingEnd changes from item to item.
        this.matchingStart = 0
        this.matchingEnd = matchingEnd
        setSuggestionType(type.type)
    }
}
