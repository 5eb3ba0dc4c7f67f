/*
 * Snapshot of a change's author: name, uuid and entity id kept as plain strings, with no link to
 * the author entity.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdStringProp

/** Who made a change, copied so the record outlives the author. */
class XdEventOwnerDescriptor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEventOwnerDescriptor>("JPEventOwnerDescriptor", SpringStoreContainer) {
        fun new(name: String, entityId: EntityId, uuid: String): XdEventOwnerDescriptor = new {
            presentation = name
            // Kept as text, so deleting the author leaves nothing to clear here.
            ownerEntityId = entityId.toString()
            this.uuid = uuid
        }
    }

    /**
     * Holds the name passed to new.
     */
    var presentation by xdStringProp()
    var uuid by xdStringProp()
    var ownerEntityId by xdStringProp()
}
