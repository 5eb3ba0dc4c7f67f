package jetbrains.charisma.customfields.persistence.fields

import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.XdQuery
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdRequiredStringProp

/** A named set of values of one kind ([T]) that fields of its kind choose from. */
abstract class XdBundle<T : XdField>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle<*>>(TrackerStore)

    /**
     * Stored without surrounding blanks. `findBundle` compares names exactly and with case, so it
     * must be given this stored form.
     */
    var name by xdRequiredStringProp(unique = true, trimmed = true)
    /** The values; a value made with this bundle as its bundle is one of them, and goes with it. */
    val children by xdChildren0_N(XdField::bundle)

    /** The project fields whose values come from this bundle. */
    val projectFieldUsages: XdQuery<XdBundleProjectCustomField>
        get() = XdBundleProjectCustomField.query(XdBundleProjectCustomField::bundle eq this)

    /** The values in their order. */
    @Suppress("UNCHECKED_CAST")
    val sortedValues: List<T> get() = children.asSequence().sortedBy { it.ordinal }.map { it as T }.toList()

    /** The highest ordinal of the values; -1 when there are none. */
    val highestOrdinal: Int get() = children.asSequence().map { it.ordinal }.maxOrNull() ?: -1

    /**
     * Ignores case and the argument's surrounding blanks; the first child the query yields wins.
     */
    @Suppress("UNCHECKED_CAST")
    fun findValue(name: String): T? = children.asSequence().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } as T?

    /** The element of this name: a value, or for a user bundle a user by login; null when there is none. */
    open fun findElement(name: String): XdEntity? = findValue(name)

    /** Reading needs no permission; changing needs the right to update projects. */
    fun isAccessible(operation: Operation, user: XdUser? = xdLoggedInUserOrNull): Boolean = when (operation) {
        // Reading is allowed with no user logged in; any other operation then gives false.
        Operation.READ -> true
        else -> user?.hasPermission(Permission.UPDATE_PROJECT) == true
    }

    /** A new value of the bundle's kind, placed last. */
    abstract fun createValue(name: String): T

    /** The value of this name, made and placed last when the bundle has none. */
    fun addValue(name: String): T = findValue(name) ?: createValue(name.trim()).also {
        // This is worked out before the value is linked, so its own ordinal is not counted. An
        // empty bundle gives 0, and ordinals 0 to 2 give 3.
        it.ordinal = highestOrdinal + 1
        // Setting the child's side of the link also puts the value among `children`, as the two
        // are paired.
        it.bundle = this
    }
}
