/*
 * Keeps the uuid, name and entity id of an authority holder so that an owner descriptor can be
 * built for an event later, and shows the owner as name[uuid].
 */
package jetbrains.jetpass.userManagement.persistence.event.change

import jetbrains.exodus.entitystore.EntityId
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.event.XdEventOwnerDescriptor

class EventOwner(private val uuid: String, private val name: String, private val entityId: EntityId) {
    constructor(roleHolder: XdAuthorityHolder) : this(roleHolder.uuid, roleHolder.name, roleHolder.entityId)

    fun createDescriptor(): XdEventOwnerDescriptor = XdEventOwnerDescriptor.new(name, entityId, uuid)

    override fun toString(): String = "$name[$uuid]"
}
