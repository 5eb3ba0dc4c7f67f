// Part of the stand-in for the entity store library's query nodes: matches entities that have a property.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class PropertyNotNull(val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) != null
    override fun toString() = "$name != null"
}
