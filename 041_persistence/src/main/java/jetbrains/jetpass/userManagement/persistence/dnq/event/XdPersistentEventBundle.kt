/*
 * Groups the events of one flush under a shared author and timestamp; events point back to it
 * through their bundle link.
 */
package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import org.joda.time.DateTime

/** The events of one flush, with their author and time. */
class XdPersistentEventBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPersistentEventBundle>("JPPersistentEventBundle", SpringStoreContainer) {
        /**
         * The timestamp is whatever the caller passes; no time is taken here.
         */
        fun new(author: XdEventOwnerDescriptor?, timestamp: DateTime?): XdPersistentEventBundle = new {
            this.author = author
            this.timestamp = timestamp
        }
    }

    val events: XdMutableQuery<XdEvent> by XdPersistentEventBundleChildrenLinkProvider(XdEvent::bundle, "events")()
    /**
     * Deleting the bundle deletes its author descriptor; any event linked to that descriptor then
     * loses its author link but keeps its authorUUID.
     */
    var author: XdEventOwnerDescriptor? by xdLink0_1(XdEventOwnerDescriptor, onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
    var timestamp by xdDateTimeProp()
}
