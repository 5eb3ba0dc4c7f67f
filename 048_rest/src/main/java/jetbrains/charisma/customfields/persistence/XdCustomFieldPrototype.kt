package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

/** A custom field as the whole tracker knows it: its name and type; projects attach it with their settings. */
abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractCustomFieldPrototype>(TrackerStore)

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    var typeName by xdRequiredStringProp()
    /** Whether users without the private-fields permission see it. */
    var isPublic by xdBooleanProp()

    val type: CustomFieldType get() = customFieldTypesManager.getType(typeName)

    fun getValues(issue: XdIssue): List<Any> = type.getValues(issue.entity, entity)

    fun getValue(issue: XdIssue): Any? = type.getValues(issue.entity, entity).firstOrNull()

    fun setValues(issue: XdIssue, values: Iterable<Any>) = type.setValues(issue.entity, entity, values)
}

class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>(TrackerStore) {
        fun findByName(name: String): XdCustomFieldPrototype? =
                all().asSequence().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}
