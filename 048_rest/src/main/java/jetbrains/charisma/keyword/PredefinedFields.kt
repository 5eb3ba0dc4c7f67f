/*
 * Defines the search field "project" as a single IField. Each issue has exactly one value, its
 * project, and the renderer shows a project by its name.
 */
package jetbrains.charisma.keyword

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.customfields.FieldValueRenderer
import jetbrains.youtrack.api.parser.DateGrouping
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.api.parser.IFieldValue
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.toXd

/** The search field of an issue's project; its values are named by the projects' short names. */
val predefinedFieldProject: IField = object : IField {
    override val name: String get() = "project"

    override val isPrototyped: Boolean get() = false

    override val customFieldPrototype: Entity? get() = null

    // A new renderer is made on each read. A bare entity is wrapped as a project before its name
    // is read, other values use toString, and null shows as an empty string.
    override val valueRenderer: FieldValueRenderer<Any?>
        get() = object : FieldValueRenderer<Any?> {
            override fun getPresentation(value: Any?, level: DetalizationLevel): String = when (value) {
                is XdProject -> value.name
                is Entity -> value.toXd<XdProject>().name
                else -> value?.toString() ?: ""
            }
        }

    // The user and the date grouping are not used.
    override fun getValues(issue: Entity, meUser: Entity, grouping: DateGrouping?): Iterable<IFieldValue<*>> =
            listOf(object : IFieldValue<XdProject> { override val fieldValue: XdProject = issue.toXd<XdIssue>().project })
}
