// Stand-in for the entity store library's XdEntity: the base of typed entities, a wrapper of an Entity
// whose properties and links are declared with the xd* delegates.
package kotlinx.dnq

import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId

abstract class XdEntity(val entity: Entity) {
    val entityId: EntityId get() = entity.id
    val entityLocalId: Long get() = entity.id.localId
    val xdId: String get() = entity.toIdString()
    val isNew: Boolean get() = (entity as? TransientEntity)?.isNew ?: false
    val isRemoved: Boolean get() = (entity as? TransientEntity)?.isRemoved ?: false

    open fun delete() {
        entity.delete()
    }

    /** Called when the entity is created by its type's new { }, before the init block. */
    open fun constructor() {}

    /** Called at each flush that saves changes of this entity, before the constraints are checked. */
    open fun beforeFlush() {}

    /** Called when the entity is deleted, before its links are processed. */
    open fun destructor() {}

    override fun equals(other: Any?) = this === other || other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}(${entity.id})"
}
