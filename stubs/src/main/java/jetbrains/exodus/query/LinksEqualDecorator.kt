// Stand-in for the entity store library's LinksEqualDecorator: matches entities with a link target that
// matches a nested query node.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

class LinksEqualDecorator(val linkName: String, val decorated: NodeBase, val linkEntityType: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(linkName).any { decorated.matches(it) }
    override fun toString() = "$linkName matches ($decorated)"
}
