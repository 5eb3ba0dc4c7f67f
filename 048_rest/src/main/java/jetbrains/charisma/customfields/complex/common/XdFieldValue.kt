package jetbrains.charisma.customfields.complex.common

import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdRequiredStringProp

/**
 * A value of a custom field named the same in several projects: in each project of [projects] it stands for the
 * value of the project's field that has this name.
 */
abstract class XdFieldValue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdFieldValue>(TrackerStore)

    /**
     * The name is stored trimmed, and it is the text each project's field parses in [fields].
     */
    var name by xdRequiredStringProp(trimmed = true)

    abstract val customField: XdCustomFieldPrototype

    abstract val projects: XdQuery<XdProject>

    /** The values of the projects' fields that carry this name. */
    val fields: Sequence<XdField>
        get() = projects.asSequence().mapNotNull { project ->
            project.findProjectField(customField)?.createValueFromString(name) as? XdField
        }.distinct()

    /** Whether the user may change the value: the bundles of all its fields let them. */
    fun isUpdateAccessible(user: XdUser? = xdLoggedInUserOrNull): Boolean = fields.all { it.bundle?.isAccessible(Operation.UPDATE, user) == true }
}

/** The node that matches the issues holding one of the value's fields in the custom field. */
fun XdFieldValue.getIssueFilteringNode(): NodeBase {
    // The fields are resolved once into a set of entities, not for every issue matched. When no
    // project's field knows the name, the set is empty and the node matches no issue.
    val values = fields.map { it.entity }.toSet()
    val prototype = customField
    return object : NodeBase() {
        /**
         * An issue matches when any value it holds in the field is one of the set; values that are
         * not entities never match.
         */
        override fun matches(entity: Entity) = prototype.type.getValues(entity, prototype.entity).any { (it as? XdEntity)?.entity in values }
    }
}
