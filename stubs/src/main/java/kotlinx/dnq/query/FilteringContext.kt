// Stand-in for the entity store library's FilteringContext: the comparisons available in filter { } clauses.
// A clause is run for each entity of the query; each comparison yields a node that matches or not.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.PropertyCompare
import jetbrains.exodus.query.PropertyEqual
import kotlinx.dnq.XdEntity

object FilteringContext {
    /**
     * Comparisons here give a fixed match from values already read; in the library they build
     * query nodes the store runs.
     */
    class Result(val value: Boolean) : NodeBase() {
        override fun matches(entity: Entity) = value
    }

    private fun same(a: Any?, b: Any?) = PropertyEqual.valuesEqual(a, b) || (a is Boolean && !a && b == null) || (b is Boolean && !b && a == null)
    private fun compare(a: Any?, b: Any?, test: (Int) -> Boolean) = a != null && b != null && test(PropertyCompare.compareValues(a, b))

    infix fun <T> T?.eq(value: T?): NodeBase = Result(same(this, value))
    infix fun <T> T?.ne(value: T?): NodeBase = Result(!same(this, value))
    infix fun <T : Comparable<T>> T?.lt(value: T): NodeBase = Result(compare(this, value) { it < 0 })
    infix fun <T : Comparable<T>> T?.le(value: T): NodeBase = Result(compare(this, value) { it <= 0 })
    infix fun <T : Comparable<T>> T?.gt(value: T): NodeBase = Result(compare(this, value) { it > 0 })
    infix fun <T : Comparable<T>> T?.ge(value: T): NodeBase = Result(compare(this, value) { it >= 0 })
    infix fun String?.startsWith(value: String): NodeBase = Result(textStartsWith(this, value))
    infix fun String?.contains(value: String): NodeBase = Result(textContains(this, value))
    infix fun <T : XdEntity> XdQuery<T>.contains(entity: T): NodeBase = Result(entityIterable.any { it.id == entity.entity.id })

    @JvmName("eqValues") fun <T> eq(a: T?, b: T?): Result = Result(same(a, b))
    @JvmName("neValues") fun <T> ne(a: T?, b: T?): Result = Result(!same(a, b))

    infix fun NodeBase.and(that: NodeBase): NodeBase = jetbrains.exodus.query.And(this, that)
    infix fun NodeBase.or(that: NodeBase): NodeBase = jetbrains.exodus.query.Or(this, that)
    fun not(node: NodeBase): NodeBase = jetbrains.exodus.query.UnaryNot(node)
}

private fun textStartsWith(text: String?, prefix: String) = text != null && text.regionMatches(0, prefix, 0, prefix.length)
private fun textContains(text: String?, value: String) = text != null && text.contains(value, ignoreCase = true)
