// Stand-in for the entity store library's None: the query node that matches nothing (neutral for "or").
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase

object None : NodeBase() {
    override fun matches(entity: Entity) = false
    override fun toString() = "None"
}
