// Part of the stand-in for the entity store library's query nodes: matches entities whose string property
// contains a value, or whose set property holds it.
package jetbrains.exodus.query

import jetbrains.exodus.bindings.ComparableSet
import jetbrains.exodus.entitystore.Entity

class PropertyContains(val name: String, val value: Comparable<*>, val ignoreCase: Boolean) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val property = entity.getProperty(name)
        return when {
            property is ComparableSet<*> -> property.any { PropertyEqual.valuesEqual(it, value) }
            property is String && value is String -> property.contains(value, ignoreCase)
            else -> false
        }
    }
    override fun toString() = "$name contains $value"
}
