/*
 * An enum entity with two values, MERGE and DELETE, that an XdHistoryUUID links to as its action.
 * A history entry may also have no action.
 */
package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

/** Why an entity's uuid went into another's history. */
class XdMergeAction(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdMergeAction>("MergeAction", SpringStoreContainer) {
        val MERGE by enumField {}
        val DELETE by enumField {}
    }
}
