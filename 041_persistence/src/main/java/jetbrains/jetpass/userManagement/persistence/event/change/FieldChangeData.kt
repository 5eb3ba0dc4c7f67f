/*
 * Base type for one field's change within an event. Subclasses supply the merge key, how two
 * changes with the same key combine, how the stored field change is built, and how erase rewrites
 * values. toString reuses print with no indent.
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.jetpass.userManagement.persistence.dnq.event.XdFieldChange
import java.io.Serializable

abstract class FieldChangeData(val fieldName: String, val fieldType: String?) : Serializable {
    companion object {
        private const val serialVersionUID: Long  = 42L

        @JvmStatic
        fun mergeRecursively(first: Sequence<FieldChangeData>, second: Sequence<FieldChangeData>) : List<FieldChangeData>{
            // Joins both sequences and groups them by mergeID in first-seen order. Each group is
            // folded left to right, so a key that appears only once passes through without a merge
            // call.
            return (first + second)
                    .groupBy(FieldChangeData::mergeID)
                    .values
                    .map { it.reduce { a, b -> a.merge(b) } }
        }
    }

    abstract val mergeID: String

    abstract fun merge(that: FieldChangeData): FieldChangeData

    abstract fun createFieldChange(): XdFieldChange

    override fun toString(): String {
        val sb = StringBuilder()
        print(sb, 0)
        return sb.toString()
    }

    open fun <A : Appendable> print(appendable: A, indent: Int) : A {
        val offset = "\t".repeat(indent)
        appendable.append(offset + fieldName + "[$fieldType]: ")
        return appendable
    }

    abstract fun erase(eraseValue:(Comparable<*>) -> Comparable<*>): FieldChangeData
}
