package jetbrains.charisma.plugins

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.rendering.FieldColor
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity

/**
 * A kind of custom field: what values it holds, how they are stored on an issue, parsed from text
 * and shown. A value is stored on the issue under a name made from the prototype's id, so renaming a
 * field keeps its values. [T] is the kind of its values, [P] the kind of the project fields it makes.
 */
abstract class CustomFieldType<out T : Any, out P : XdProjectCustomField>(val name: String, val isMultiValue: Boolean) {
    /** Whether the type is left out of the list of types that fields can be made of. */
    open val isHidden: Boolean get() = false

    /** The value on the issue (a stored entity for an entity value); for a multi-value field, the list of values. */
    fun getValue(issue: Entity, prototype: Entity): Any? {
        // Values that are entity wrappers become their stored entities, and other values pass as
        // they are, so callers get the same kind of value whatever T is.
        val values = getValues(issue, prototype).map { (it as? XdEntity)?.entity ?: it }
        // An unset single-value field gives null; an unset multi-value field gives an empty list,
        // never null.
        return if (isMultiValue) values else values.firstOrNull()
    }

    /** The values on the issue, in their order; empty when unset. */
    abstract fun getValues(issue: Entity, prototype: Entity): List<T>

    abstract fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>)

    /** The value the text names for the project field; null when it names none. */
    abstract fun parse(field: XdProjectCustomField, text: String): Any?

    /** One value as text at the level of detail. */
    abstract fun present(value: Any?, level: DetalizationLevel): String

    /**
     * The colour a value is shown in; none unless a type overrides it.
     */
    open fun color(value: Any?): FieldColor = FieldColor.NONE

    /** Shows one value of a field of this type (of the project field when given). */
    fun getSingleValueRenderer(@Suppress("UNUSED_PARAMETER") field: XdProjectCustomField?): FieldValueRenderer<Any?> =
            object : FieldValueRenderer<Any?> {
                // The project field does not change the text: every field of this type is shown by
                // present.
                override fun getPresentation(value: Any?, level: DetalizationLevel): String = present(value, level)
            }

    /** The values that a field of this type in the project may take, for suggestions; empty when any. */
    open fun suggestValues(field: XdProjectCustomField): List<Any> = emptyList()

    /** Compares values for sorting. */
    open fun compare(a: Any, b: Any): Int = present(a, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
            .compareTo(present(b, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION), ignoreCase = true)

    /** What a project gets when a field of the prototype is attached to it, by parameter name. */
    abstract fun getDefaults(prototype: XdAbstractCustomFieldPrototype): Map<String, String?>

    /** Takes the parameters of [getDefaults] that are given; the others are left as they are. */
    abstract fun setDefaults(prototype: Entity, params: Map<String, String>)

    /** The project's field of the prototype; made with the prototype's defaults when the project has none. */
    abstract fun getProjectCustomField(project: XdProject, prototype: XdAbstractCustomFieldPrototype): P

    /**
     * The property a value is stored under: "field_" followed by the prototype's id as text, never
     * the field's name, so a rename keeps the values.
     */
    fun storageName(prototype: Entity) = "field_" + prototype.id.toString()

    /**
     * The type prints as its name wherever it is turned to text.
     */
    override fun toString() = name
}
