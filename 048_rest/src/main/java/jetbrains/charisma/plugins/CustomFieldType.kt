package jetbrains.charisma.plugins

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.rendering.FieldColor
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel

/**
 * A kind of custom field: what values it holds, how they are stored on an issue, parsed from text
 * and shown. A value is stored on the issue under a name made from the prototype's id, so renaming a
 * field keeps its values.
 */
abstract class CustomFieldType(val name: String, val isMultiValue: Boolean) {
    /** The value on the issue; for a multi-value field, the list of values. */
    fun getValue(issue: Entity, prototype: Entity): Any? {
        val values = getValues(issue, prototype)
        return if (isMultiValue) values else values.firstOrNull()
    }

    /** The values on the issue, in their order; empty when unset. */
    abstract fun getValues(issue: Entity, prototype: Entity): List<Any>

    abstract fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>)

    /** The value the text names for the project field; null when it names none. */
    abstract fun parse(field: XdProjectCustomField, text: String): Any?

    /** One value as text at the level of detail. */
    abstract fun present(value: Any?, level: DetalizationLevel): String

    open fun color(value: Any?): FieldColor = FieldColor.NONE

    /** The values that a field of this type in the project may take, for suggestions; empty when any. */
    open fun suggestValues(field: XdProjectCustomField): List<Any> = emptyList()

    /** Compares values for sorting. */
    open fun compare(a: Any, b: Any): Int = present(a, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION)
            .compareTo(present(b, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION), ignoreCase = true)

    protected fun storageName(prototype: Entity) = "field_" + prototype.id.toString()

    override fun toString() = name
}
