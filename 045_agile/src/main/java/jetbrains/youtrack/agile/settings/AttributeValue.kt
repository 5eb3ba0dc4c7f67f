/*
 * Turns a stored value name back into display text for a board. The predefined project field
 * resolves to a project name, and other fields resolve the name to a real value through the
 * board's projects and render it. When nothing matches, the result falls back to the raw name, or
 * to "Unknown" for projects.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.findProjectField

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.keyword.FilterField
import jetbrains.charisma.keyword.PredefinedFilterField
import jetbrains.charisma.keyword.predefinedFieldProject
import jetbrains.exodus.query.PropertyEqual
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.api.parser.IField
import jetbrains.youtrack.core.persistent.ProjectImpl
import jetbrains.youtrack.gaprest.db.util.fromXdEntity
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.toXd

fun AttributeValue.predefinedFieldAwarePresentation(agile: XdAgile, filterField: FilterField): String {
    if (filterField is PredefinedFilterField) {
        // Projects are matched by short name among this board's own projects only; for other
        // fields, name must be non-null.
        val project = agile.projects.firstOrNull(PropertyEqual("shortName", name))
        return project?.name ?: "Unknown"
    } else {
        return agile.getValuePresentation(field, name!!)
    }
}

fun XdAgile.getValuePresentation(field: IField, valueName: String): String {
    val value = getFieldValueByName(field, valueName)
    // Users render at full detail and other values as primitives; a missing value or renderer
    // gives back valueName unchanged.
    return if (value == null) valueName else field.valueRenderer?.getPresentation(fromXdEntity(value), if (value is XdUser) DetalizationLevel.FULL else DetalizationLevel.PRIMITIVE) ?: valueName
}

fun XdAgile.getFieldValueByName(field: IField, valueName: String): Any? {
    // Prototyped fields resolve through their prototype, and the predefined project field resolves
    // by project lookup; any other field yields null.
    if (field.isPrototyped) {
        field.customFieldPrototype?.toXd<XdCustomFieldPrototype>()?.let { return getFieldValueByName(it, valueName) }
        return null
    }
    if (field == predefinedFieldProject) {
        return ProjectImpl.findProject(valueName)?.toXd()
    }
    return null
}

fun XdAgile.getFieldValueByName(prototype: XdCustomFieldPrototype, valueName: String): Any? {
    // Returns the first value created by a board project whose field for this prototype accepts
    // the string, in project iteration order.
    projects
            .asSequence()
            .forEach { project ->
                project.findProjectField(prototype)?.takeIf { it.canSetValueString(valueName) }
                        ?.createValueFromString(valueName)
                        ?.let { return it }
            }
    return null
}
