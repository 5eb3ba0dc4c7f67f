// Stand-in for the entity store library's And: matches entities that both nodes match.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class And(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
    override fun toString() = "($left and $right)"
}
