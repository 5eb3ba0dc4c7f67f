// Stand-in for the entity store library's PropertyStartsWith: matches entities whose string property starts with a prefix.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class PropertyStartsWith(val name: String, val starts: String) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val value = entity.getProperty(name)
        return when (value) {
            is String -> value.startsWith(starts)
            is jetbrains.exodus.bindings.ComparableSet<*> -> value.any { it is String && it.startsWith(starts) }
            else -> false
        }
    }
    override fun toString() = "$name starts with $starts"
}
