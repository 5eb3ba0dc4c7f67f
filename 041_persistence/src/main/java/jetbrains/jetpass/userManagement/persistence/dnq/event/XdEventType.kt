package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.enum_.XdEnumEntityType

/** What happened to an entity: created, updated or removed; the others name the parts of an update. */
class XdEventType(entity: Entity) : XdEnumEntity(entity) {
    /**
     * The type name and each field name are what the store keeps, so renaming one parts existing
     * events from their values.
     */
    companion object : XdEnumEntityType<XdEventType>("JPEventType", SpringStoreContainer) {
        val CREATE by enumField {}
        val UPDATE by enumField {}
        val REMOVE by enumField {}
        val ADD by enumField {}
        val MODIFY by enumField {}
        val MODIFY_LINK by enumField {}
        val MODIFY_PROPERTY by enumField {}
    }
}
