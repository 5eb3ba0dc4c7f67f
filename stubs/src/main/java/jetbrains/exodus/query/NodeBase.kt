// Stand-in for the entity store library's NodeBase: a node of a query tree, tested against each entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
}
