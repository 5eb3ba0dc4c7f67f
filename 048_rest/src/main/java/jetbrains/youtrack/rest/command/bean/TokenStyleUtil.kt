/*
 * Maps cell types and suggestion types to style class names, returning null for any type that has
 * no style.
 */
package jetbrains.youtrack.rest.command.bean

import jetbrains.youtrack.api.commands.ICell
import jetbrains.youtrack.api.parser.SuggestionType

public object TokenStyleUtil {

    public fun getStyle(cell: ICell): String? {
        return when (cell.getType()) {
            2 -> "field"
            3 -> "error"
            else -> null
        }
    }

    public fun getStyle(item: jetbrains.youtrack.parser.base.SuggestItem): String? {
        return when (item.getSuggestionType()) {
            SuggestionType.CATEGORY_NAME.type -> "keyword"
            SuggestionType.CATEGORY_VALUE.type -> "field"
            // Value and command-type suggestions share the field style.
            SuggestionType.COMMAND_TYPE.type -> "field"
            SuggestionType.ERROR.type -> "error"
            else -> null
        }
    }
}
