/*
 * Reads back what a parsed search names, for callers that see only an IParseResult. Each public
 * method casts it to ParseResult, takes its terms and keeps one kind: field terms, "#" terms,
 * "has" terms or text terms. A SearchField is turned into an IField by fieldOf, and a written word
 * into field values by valuesOf. Words that a field cannot resolve fall back to plain TextValues.
 */
package jetbrains.charisma.parser

import jetbrains.charisma.customfields.complex.state.parser.GroupStateFieldValue
import jetbrains.charisma.keyword.PredefinedField
import jetbrains.charisma.keyword.categorizedFieldService
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.charisma.persistent.project.ProjectFieldValue
import jetbrains.charisma.smartui.parser.search.IParseResult
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdProject

/** A value that a search names for a field: what the field found for the text, or the text itself. */
class UsedFieldValue(override val fieldValue: IFieldValue<*>) : IFieldValue<IFieldValue<*>>

/** What a search uses: its fields with their values, its values alone, its "has" fields, its text. */
class UsedValuesUtil {
    /**
     * Terms are grouped by the IField that fieldOf gives, so "State: Open" and "State: Fixed" end
     * up under one key with both values flattened into one list. Fields that fieldOf cannot
     * resolve all share the null key.
     */
    fun getFieldValues(parseResult: IParseResult): Map<IField?, List<UsedFieldValue>> =
            terms(parseResult).filterIsInstance<FieldTerm>().groupBy({ fieldOf(it.field) }) { term ->
                term.values.flatMap { word -> valuesOf(term.field, word.text) }
            }.mapValues { (_, values) -> values.flatten().map { UsedFieldValue(it) } }

    /** The values written alone ("#Unresolved", "#DEMO", "#Critical"). */
    fun getAloneFieldValues(parseResult: IParseResult): List<IFieldValue<*>> =
            terms(parseResult).filterIsInstance<HashTerm>().map { term ->
                val text = term.value.text
                // The match ignores case: "resolved" gives GroupStateFieldValue(true) and
                // "UNRESOLVED" gives false. Any other word is looked up as a project short name
                // and, failing that, kept as text.
                when {
                    text.equals("Resolved", true) || text.equals("Unresolved", true) -> GroupStateFieldValue(text.equals("Resolved", true))
                    else -> XdProject.findByKey(text)?.let { ProjectFieldValue(it) } ?: TextValue(text)
                }
            }

    /**
     * Names that matched no field (field == null), or that fieldOf cannot resolve, are left out.
     */
    fun getHasFields(parseResult: IParseResult): List<IField> =
            terms(parseResult).filterIsInstance<HasTerm>().flatMap { term -> term.fields.mapNotNull { it.field?.let { f -> fieldOf(f) } } }

    fun hasTextSearch(parseResult: IParseResult): Boolean = terms(parseResult).any { it is TextTerm }

    /**
     * Any IParseResult other than ParseResult makes this cast throw ClassCastException.
     */
    private fun terms(parseResult: IParseResult) = (parseResult as ParseResult).terms

    /**
     * The order of checks matters: a base field wins, then the prototype's categorized field, then
     * the attribute. PROJECT maps to the shared predefinedFieldProject, and every other attribute
     * is wrapped in a new PredefinedField.
     */
    private fun fieldOf(field: SearchField): IField? = field.baseField
            ?: field.prototype?.let { categorizedFieldService.findCategorizedField(it.entity) }
            ?: field.attribute?.let { if (it == IssueAttribute.PROJECT) predefinedFieldProject else PredefinedField(it) }

    /**
     * A fresh Context is built for every word. With no base field, or when findValues returns
     * null, the word itself becomes the only value.
     */
    private fun valuesOf(field: SearchField, text: String): List<IFieldValue<*>> =
            field.baseField?.findValues(text, Context(), null) ?: listOf(TextValue(text))

    private class TextValue(override val fieldValue: String) : IFieldValue<String>
}

val usedValuesUtil = UsedValuesUtil()
