// Stand-in for the entity store library's Or: matches entities that either node matches.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class Or(val left: NodeBase, val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
    override fun toString() = "($left or $right)"
}
