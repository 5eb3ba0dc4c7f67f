package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.customfields.predefined.suppliedFields
import jetbrains.charisma.plugins.CustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** A custom field as the whole tracker knows it: its name and type; projects attach it with their settings. */
abstract class XdAbstractCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractCustomFieldPrototype>(TrackerStore)

    /**
     * The name is unique and stored trimmed, and it is compared exactly; findByName, by contrast,
     * ignores case.
     */
    var name by xdRequiredStringProp(unique = true, trimmed = true)
    /**
     * The key into customFieldTypesManager, such as "enum[1]" or "user[*]".
     */
    var typeName by xdRequiredStringProp()
    /** Whether users without the private-fields permission see it in the projects it is attached to from now on. */
    var isPublic by xdBooleanProp()
    var localizedName by xdStringProp()
    var defaultVisibility by xdBooleanProp()
    var autoAttached by xdBooleanProp()
    var defaultCanBeEmpty by xdBooleanProp()
    var defaultEmptyFieldText by xdStringProp()
    /**
     * CLEAR: deleting the bundle leaves the prototype with no default bundle.
     */
    var defaultBundle: XdBundle<*>? by xdLink0_1(XdBundle, onTargetDelete = OnDeletePolicy.CLEAR)

    val defaults: CustomFieldDefaults get() = CustomFieldDefaults(this)

    /** The name an issue keeps the field's values under (the member name of its changes). */
    val id: String get() = type.storageName(entity)

    /** The project fields made of it. */
    val instances: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.query(XdProjectCustomField::prototype eq this)

    /** The fields the tracker supplies may be shown under a localized name. */
    fun canBeLocalized() = suppliedFields.any { it.name == name }

    /** Deletes the prototype with its project fields and the values issues hold in them. */
    fun deleteField() {
        // Values are cleared on every issue before the project fields go. The list is taken first
        // so the issues are not read while being changed.
        XdIssue.all().asSequence().filter { getValues(it).isNotEmpty() }.toList().forEach { setValues(it, emptyList()) }
        // The query is turned into a list before deleting, so it is not iterated while its
        // entities go.
        instances.toList().forEach { it.delete() }
        delete()
    }

    /**
     * The type is looked up by name on every access.
     */
    val type: CustomFieldType<*, *> get() = customFieldTypesManager.getType(typeName)

    /** The name shown to users: the localized one when it has one. */
    val presentation: String get() = localizedName?.takeIf { it.isNotEmpty() } ?: name

    val isMultiValue: Boolean get() = type.isMultiValue

    fun getValues(issue: XdIssue): List<Any> = type.getValues(issue.entity, entity)

    /**
     * The first of the values; null when the field is unset on the issue.
     */
    fun getValue(issue: XdIssue): Any? = type.getValues(issue.entity, entity).firstOrNull()

    fun setValues(issue: XdIssue, values: Iterable<Any>) = type.setValues(issue.entity, entity, values)

    /** Sets the one value of the field on the issue; null clears it. */
    fun setValue(issue: XdIssue, value: Any?) = setValues(issue, listOfNotNull(value))
}

/** The settings a project field of the prototype starts with. */
class CustomFieldDefaults(private val prototype: XdAbstractCustomFieldPrototype) {
    /**
     * It is stored only as isPublic, inverted, so setting it changes the prototype itself.
     */
    var isPrivate: Boolean
        get() = !prototype.isPublic
        set(value) {
            prototype.isPublic = !value
        }
}

class XdCustomFieldPrototype(entity: Entity) : XdAbstractCustomFieldPrototype(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>(TrackerStore) {
        /**
         * The name is trimmed and compared without regard to case. If two names differ only in
         * case, whichever is found first is returned.
         */
        fun findByName(name: String): XdCustomFieldPrototype? =
                all().asSequence().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    }
}
