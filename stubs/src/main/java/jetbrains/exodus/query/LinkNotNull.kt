// Stand-in for the entity store library's LinkNotNull: matches entities whose link is not empty.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class LinkNotNull(val name: String) : NodeBase() {
    override fun matches(entity: Entity) = !entity.getLinks(name).isEmpty()
    override fun toString() = "$name != null"
}
