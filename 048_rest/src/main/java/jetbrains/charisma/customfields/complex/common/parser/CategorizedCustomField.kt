/*
 * Lets the search parser treat a custom field prototype as a field: the name, the prototype
 * entity, the rendering and the values all come from the prototype and its type. Two instances
 * that wrap the same prototype are equal and hash alike, so a set or map holds such a field once.
 */
package jetbrains.charisma.customfields.complex.common.parser

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import kotlinx.dnq.toXd

/** The search field of a custom field: its values are those the issue has in the field. */
open class CategorizedCustomField(val prototype: XdCustomFieldPrototype) : IField {
    override val name: String get() = prototype.name

    override val isPrototyped: Boolean get() = true

    override val customFieldPrototype: Entity get() = prototype.entity

    override val valueRenderer: FieldValueRenderer<Any?>
        get() = object : FieldValueRenderer<Any?> {
            // The field type renders each value at the detail level asked for.
            override fun getPresentation(value: Any?, level: DetalizationLevel): String = prototype.type.present(value, level)
        }

    /**
     * Each value the issue holds becomes its own field value; meUser and grouping play no part.
     */
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> =
            prototype.getValues(issue.toXd()).map { value -> object : IFieldValue<Any> { override val fieldValue: Any = value } }

    override fun equals(other: Any?): Boolean = other is CategorizedCustomField && other.prototype == prototype

    override fun hashCode(): Int = prototype.hashCode()
}
