/*
 * A custom field type whose values are bundle entries linked to the issue under the prototype's
 * storage name. Reads return the linked values sorted by ordinal. Writes replace all links and
 * keep only the first value for single-value fields. When the kind is state, a write also sets or
 * clears the issue's resolved time from the first value and drops tags marked to come off on
 * resolution. Parsing and suggestions work only through the bundle of a bundle project field; any
 * other field gives null or an empty list.
 */
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.rendering.FieldColor
import jetbrains.charisma.customfields.plugin.XdCustomFieldType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.customfields.DetalizationLevel
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.core.watchFolder.RuleType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/** A field whose values come from the bundle of the project field; "state" fields resolve issues. */
class BundleFieldType(name: String, multiValue: Boolean, override val bundleType: XdEntityType<XdBundle<*>>) :
        XdCustomFieldType<XdField>(name, multiValue) {
    /**
     * For example, the name "state[1]" gives kind "state", and a name without '[' is its own kind.
     */
    val kind: String get() = name.substringBefore('[')

    override fun newProjectField(prototype: XdAbstractCustomFieldPrototype): XdProjectCustomField =
            XdBundleProjectCustomField.new { prototype.defaultBundle?.let { bundle = it } }

    override fun getValues(issue: Entity, prototype: Entity): List<XdField> =
            issue.getLinks(storageName(prototype)).map { it.toXd<XdField>() }.sortedBy { it.ordinal }

    override fun setValues(issue: Entity, prototype: Entity, values: Iterable<Any>) {
        val link = storageName(prototype)
        // All old links are dropped first, so an empty values list leaves the field empty.
        issue.deleteLinks(link)
        // Values may be raw entities or XdField objects; any other value throws
        // ClassCastException.
        val fields = values.map { if (it is Entity) it.toXd<XdField>() else it as XdField }
        (if (isMultiValue) fields else fields.take(1)).forEach { issue.addLink(link, it.entity) }
        if (kind == "state") {
            val xdIssue = issue.toXd<XdIssue>()
            // Only the first value decides. The issue counts as resolved only when that value is a
            // state marked resolved, so empty values clear the resolved time.
            val resolved = (fields.firstOrNull() as? XdState)?.isResolved == true
            if (!resolved) {
                xdIssue.resolved = null
            } else if (xdIssue.resolved == null) {
                xdIssue.resolved = System.currentTimeMillis()
                // tags whose owners asked for it come off a resolved issue
                xdIssue.tags.asSequence().filter { it.isWatched(it.owner, RuleType.UNTAG_ON_RESOLVE) }.toList().forEach { xdIssue.tags.remove(it) }
            }
        }
    }

    override fun parse(field: XdProjectCustomField, text: String): Any? =
            (field as? XdBundleProjectCustomField)?.bundle?.findValue(text)

    /**
     * Bundle values show their name, other entities their toString, and null an empty string.
     */
    override fun present(value: Any?, level: DetalizationLevel): String = when (value) {
        is XdField -> value.name
        is Entity -> value.toXd<XdField>().name
        is XdEntity -> value.toString()
        else -> value?.toString() ?: ""
    }

    /**
     * A list takes the color of its first element; an empty list and any other value get no color.
     */
    override fun color(value: Any?): FieldColor = when (value) {
        is XdField -> value.color
        is Entity -> value.toXd<XdField>().color
        is List<*> -> value.firstOrNull()?.let { color(it) } ?: FieldColor.NONE
        else -> FieldColor.NONE
    }

    override fun suggestValues(field: XdProjectCustomField): List<Any> =
            (field as? XdBundleProjectCustomField)?.bundle?.sortedValues ?: emptyList()

    /**
     * Two bundle values compare by ordinal, the same order getValues returns; any other pair goes
     * to the base comparison.
     */
    override fun compare(a: Any, b: Any): Int = if (a is XdField && b is XdField) a.ordinal.compareTo(b.ordinal) else super.compare(a, b)
}
