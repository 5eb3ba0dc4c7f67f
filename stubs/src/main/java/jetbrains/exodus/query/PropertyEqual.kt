// Stand-in for the entity store library's PropertyEqual: matches entities whose property equals a value
// (a null value matches entities without the property).
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class PropertyEqual(val name: String, val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = valuesEqual(entity.getProperty(name), value)
    override fun toString() = "$name == $value"

    companion object {
        /** Numbers of different boxed types compare by value, as the stored form does not keep the Kotlin type. */
        fun valuesEqual(a: Any?, b: Any?): Boolean =
            if (a is Number && b is Number && a !is Double && a !is Float && b !is Double && b !is Float) a.toLong() == b.toLong() else a == b
    }
}
