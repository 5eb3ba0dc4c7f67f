// Stand-in for the entity store library's LinkEqual: matches entities whose link holds a target
// (a null target matches entities with an empty link).
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class LinkEqual(val name: String, val to: Entity?) : NodeBase() {
    override fun matches(entity: Entity): Boolean {
        val target = to ?: return entity.getLinks(name).isEmpty()
        return entity.getLinks(name).any { it.id == target.id }
    }
    override fun toString() = "$name == $to"
}
