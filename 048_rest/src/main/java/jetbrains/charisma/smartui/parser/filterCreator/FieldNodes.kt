package jetbrains.charisma.smartui.parser.filterCreator

import jetbrains.charisma.keyword.BaseField
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.FieldAlias
import jetbrains.youtrack.api.parser.IContext
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.api.parser.Suggestion
import jetbrains.youtrack.api.parser.SuggestionType

/** A value of a field as the search reads it: its text, and where in a query it was found. */
interface IBaseFieldValue<T> : IFieldValue<T> {
    val name: String
}

/** A field name that stands in a search; it may be offered only to those who may read the field. */
interface ReadableFieldNode {
    /**
     * True when the field may be read in the given projects.
     */
    fun isReadAccessibleInProjects(contextProjects: Collection<Entity>?): Boolean
}

/** A field name that stands in a command; it may change issues only where the user may write the field. */
interface WriteableFieldNode {
    /**
     * True when the user may change the field in what the context applies to.
     */
    fun isWriteAccessibleInProjects(context: IContext): Boolean
}

/** Where a part's field is named in a search or a command, found from [matchingStart] by the [alias]. */
open class BaseFieldNode(open val field: BaseField, val alias: FieldAlias, val matchingStart: Int) {
    /**
     * By default the field's own name. The suggestion offers the alias's name, and its matching
     * length is that of matching, or 0 when matching is null.
     */
    open fun getSuggestionDescription(): String = field.name

    /** The completion of the field's name; null when it is not offered. */
    open fun getSuggestion(matching: String?, completionStart: Int, completionEnd: Int, description: String?): Suggestion? =
            Suggestion(alias.name, description ?: getSuggestionDescription(), completionStart, completionEnd, matching?.length ?: 0,
                    SuggestionType.CATEGORY_NAME)
}
