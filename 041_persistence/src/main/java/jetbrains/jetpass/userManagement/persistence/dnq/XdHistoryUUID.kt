package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdParent

/** A former uuid of an entity: one merged into it, or deleted in its favour. */
class XdHistoryUUID(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdHistoryUUID>("JPHistoryUUID") {
        fun new(uuid: String, action: XdMergeAction?): XdHistoryUUID = new {
            this.uuid = uuid
            this.action = action
        }
    }

    /**
     * The parent entity: deleting it deletes its history.
     */
    var parent: XdUUIDObject by xdParent(XdUUIDObject::history)

    /**
     * Null when no reason was given.
     */
    var action: XdMergeAction? by xdLink0_1(XdMergeAction, onDelete = OnDeletePolicy.CLEAR)
}
