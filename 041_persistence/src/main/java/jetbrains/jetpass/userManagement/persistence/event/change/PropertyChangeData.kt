/*
 * Records a plain property's old and new values, keyed by field name, and can mask both values
 * when they are printed.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdSerializedFieldChange
import java.io.Serializable

class PropertyChangeData(fieldName: String, fieldType: String?, oldValue: Comparable<*>?, newValue: Comparable<*>?, private val isHiddenFromLog: Boolean)
    : FieldChangeData(fieldName, fieldType) {
    companion object {
        private const val serialVersionUID: Long  = 42L
    }

    /**
     * The cast throws ClassCastException if a non-null value does not implement Serializable.
     */
    val oldValue: Serializable? = oldValue as Serializable?
    val newValue: Serializable? = newValue as Serializable?

    override val mergeID: String
        get() = fieldName

    /**
     * Keeps this change and drops the other one. After mergeRecursively, the earliest change for
     * each field wins: a->b merged with b->c stays a->b.
     */
    override fun merge(that: FieldChangeData) = this

    override fun createFieldChange() = XdSerializedFieldChange.new(this)

    override fun <A : Appendable> print(appendable: A, indent: Int) : A {
        super.print(appendable, indent)
        val old = if (isHiddenFromLog) oldValue?.hideFromLog() else oldValue
        val new = if (isHiddenFromLog) newValue?.hideFromLog() else newValue
        appendable.append("$old -> $new")
        return appendable
    }

    // Masks the value, showing only the last four characters of values longer than eight
    private fun Serializable.hideFromLog(): String {
        val string = this.toString()
        // For example, a 12-character value prints as *** followed by its last four characters,
        // while any value of eight characters or fewer prints as just ***.
        return if (string.length > 8) "***" + string.substring(string.length - 4) else "***"
    }

    /**
     * Builds a new instance instead of changing this one; null values stay null and the
     * hidden-from-log flag carries over.
     */
    override fun erase(eraseValue: (Comparable<*>) -> Comparable<*>): PropertyChangeData {
        return PropertyChangeData(
                fieldName,
                fieldType,
                oldValue?.let { eraseValue(it as Comparable<*>) },
                newValue?.let { eraseValue(it as Comparable<*>) },
                isHiddenFromLog)
    }
}
