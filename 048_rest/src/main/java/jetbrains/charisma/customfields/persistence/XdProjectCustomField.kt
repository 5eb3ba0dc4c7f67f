package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.rendering.FieldColor
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/** A custom field attached to a project, with the project's settings for it. */
open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>(TrackerStore)

    /**
     * CASCADE: deleting the project deletes its fields.
     */
    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * CASCADE: deleting the prototype deletes every project field made of it.
     */
    var prototype: XdAbstractCustomFieldPrototype by xdLink1(XdAbstractCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CASCADE)
    var canBeEmpty by xdBooleanProp()
    var emptyFieldText by xdStringProp()
    /**
     * The field's place in the project's list; XdProject.fields sorts by it.
     */
    var ordinal by xdIntProp()
    /** Whether users without the private-fields permission are kept from it. */
    var isPrivate by xdBooleanProp()

    /** The settings of the field's own kind, by name; setting them takes those that the kind knows. */
    open var additionalParameters: Map<String, String>
        get() = emptyMap()
        set(value) {}

    /** The bundle the values come from; null for a field of plain values. */
    open val bundle: XdBundle<*>? get() = null

    /** The values a new issue gets; no field of this tracker has any yet. */
    val defaultValues: List<XdEntity> get() = emptyList()

    /** The project's issues that hold a value in the field. */
    val issuesWithValues: XdQuery<XdIssue>
        get() = XdIssue.query(XdIssue::project eq project).asSequence().filter { prototype.getValues(it).isNotEmpty() }.asQuery(XdIssue)

    val name: String get() = prototype.name

    /** Shows the value of the field on an issue: a list for multi-value fields. */
    val valueRenderer: ValueRenderer get() = ValueRenderer(this)

    /** Shows one value of the field. */
    val singleValueRenderer: ValueRenderer get() = ValueRenderer(this)

    /**
     * With no user (nobody logged in) access is always denied. READ needs READ_PROJECT, and every
     * other operation needs UPDATE_PROJECT.
     */
    fun isAccessible(operation: Operation, user: XdUser? = xdLoggedInUserOrNull): Boolean {
        if (user == null) return false
        val permission = if (operation == Operation.READ) Permission.READ_PROJECT else Permission.UPDATE_PROJECT
        return user.hasPermissionInProject(permission, project)
    }

    /** Reading needs the issue to be readable (and private fields the private permission); changing likewise. */
    fun isAccessibleInIssue(operation: Operation, issue: XdIssue, user: XdUser? = xdLoggedInUserOrNull): Boolean {
        if (user == null) return false
        return if (operation == Operation.READ) {
            // A private field needs PRIVATE_READ_ISSUE in addition to a readable issue.
            issue.isAccessible(Operation.READ, user) && (!isPrivate || user.hasPermissionInProject(Permission.PRIVATE_READ_ISSUE, project))
        } else {
            // A private field needs PRIVATE_UPDATE_ISSUE in place of UPDATE_ISSUE.
            user.hasPermissionInProject(if (!isPrivate) Permission.UPDATE_ISSUE else Permission.PRIVATE_UPDATE_ISSUE, project)
        }
    }

    /**
     * Null when the text names no value of the field.
     */
    fun createValueFromString(text: String): Any? = prototype.type.parse(this, text)

    fun canSetValueString(text: String): Boolean = createValueFromString(text) != null

    /** The issue's (first) value in the field as stored text; null when unset. */
    fun getValueString(issue: XdIssue): String? =
            prototype.getValue(issue)?.let { prototype.type.present(it, DetalizationLevel.PRIMITIVE_NO_LOCALIZATION) }

    /** Sets the value the text names; a multi-value field gets it added to its values. */
    fun setValueString(issue: XdIssue, text: String) {
        // Text that names no value throws, and the issue keeps its values.
        val value = createValueFromString(text) ?: throw IllegalArgumentException("[$text] is not a value of field ${prototype.name}")
        // On a multi-value field the value is appended and repeats are dropped, so [A] plus "A"
        // stays [A]. On a single-value field it replaces the old value.
        val values = if (prototype.type.isMultiValue) (prototype.getValues(issue) + value).distinct() else listOf(value)
        prototype.setValues(issue, values)
    }

    class ValueRenderer(private val field: XdProjectCustomField) {
        /** A value, or a list of values joined by commas; an empty value shows the field's empty text. */
        fun renderValue(value: Any?, level: DetalizationLevel): String = when {
            // Null and an empty list both show the empty text, or "" when the field has none.
            value == null || value is List<*> && value.isEmpty() -> field.emptyFieldText ?: ""
            // A list shows each value joined by commas, for example "A, B".
            value is List<*> -> value.joinToString(", ") { getPresentation(it, level) }
            else -> getPresentation(value, level)
        }

        fun getPresentation(value: Any?, level: DetalizationLevel): String = field.prototype.type.present(value, level)

        fun getColor(value: Any?): FieldColor = field.prototype.type.color(value)
    }
}
