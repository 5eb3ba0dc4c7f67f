// Stand-in for the entity store library's GetAll: the query node that matches every entity.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity

open class GetAll : NodeBase() {
    override fun matches(entity: Entity) = true
    override fun toString() = "GetAll"
}
