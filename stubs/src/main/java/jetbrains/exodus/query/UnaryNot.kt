// Stand-in for the entity store library's UnaryNot: matches entities that its child node does not match.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class UnaryNot(val child: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !child.matches(entity)
    override fun toString() = "not ($child)"
}
