// Part of the stand-in for the entity store library's query nodes: compares a property with a value
// (lt, le, gt, ge); entities without the property never match.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class PropertyCompare(val name: String, val value: Comparable<*>, val allowLess: Boolean, val allowEqual: Boolean, val allowGreater: Boolean) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val property = entity.getProperty(name) ?: return false
        val c = compareValues(property, value)
        return if (c < 0) allowLess else if (c == 0) allowEqual else allowGreater
    }
    override fun toString() = "$name compared with $value"

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun compareValues(a: Any, b: Any): Int =
            if (a is Number && b is Number && a.javaClass != b.javaClass) a.toDouble().compareTo(b.toDouble())
            else (a as Comparable<Any>).compareTo(b)
    }
}
