package jetbrains.charisma.customfields.persistence.fields

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp

/** A named set of values that fields of its kind choose from. */
abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle>(TrackerStore)

    var name by xdRequiredStringProp(unique = true, trimmed = true)
    val values by xdLink0_N(XdField, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The values in their order. */
    val sortedValues: List<XdField> get() = values.asSequence().sortedBy { it.ordinal }.toList()

    val orderedValues: XdQuery<XdField> get() = sortedValues.asQuery(XdField)

    fun findValue(name: String): XdField? = values.asSequence().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }

    /** Reading needs no permission; changing needs the right to update projects. */
    fun isAccessible(operation: Operation): Boolean = when (operation) {
        Operation.READ -> true
        else -> xdLoggedInUserOrNull?.hasPermission(Permission.UPDATE_PROJECT) == true
    }

    /** A new value of the bundle's kind, placed last. */
    abstract fun createValue(name: String): XdField

    /** The value of this name, made and placed last when the bundle has none. */
    fun addValue(name: String): XdField = findValue(name) ?: createValue(name.trim()).also {
        it.ordinal = (values.asSequence().map { v -> v.ordinal }.maxOrNull() ?: -1) + 1
        it.bundle = this
        values.add(it)
    }
}
