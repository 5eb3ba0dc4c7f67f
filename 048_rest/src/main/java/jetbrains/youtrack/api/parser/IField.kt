package jetbrains.youtrack.api.parser

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.FieldValueRenderer

/** A field of the search and command language: an issue attribute or a custom field. */
interface IField {
    /**
     * Time tracking tells its estimate and spent-time fields by customFieldPrototype; a null
     * prototype never matches.
     */
    val name: String

    /** Whether the field is a custom field, made of a prototype. */
    val isPrototyped: Boolean

    /** The prototype of a custom field; null for the other fields. */
    val customFieldPrototype: Entity?

    /** Shows the field's values; null when it has none. */
    val valueRenderer: FieldValueRenderer<Any?>?

    /** The values the issue has in the field, as the user sees them. */
    fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>>?
}
