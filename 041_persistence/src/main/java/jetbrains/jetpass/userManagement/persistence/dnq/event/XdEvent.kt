package jetbrains.jetpass.userManagement.persistence.dnq.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.jetpass.dnq.SpringStoreContainer
import jetbrains.jetpass.userManagement.persistence.event.change.EventData
import jetbrains.jetpass.userManagement.persistence.event.change.FieldChangeData
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import kotlinx.dnq.xdDateTimeProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp
import org.apache.commons.lang3.SerializationUtils
import org.joda.time.DateTime
import java.io.InputStream

/**
 * A change of one entity in the audit: its kind, target, author, time and field changes. After a
 * personal data erase the changes are kept serialized in data instead.
 */
class XdEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdEvent>("JPEvent", SpringStoreContainer) {
        private const val DATA_BLOB = "data"

        fun new(data: EventData, author: XdEventOwnerDescriptor?, timestamp: DateTime?): XdEvent = new {
            // The event id is the event's own local id, copied so it can be read as a plain
            // property.
            id = entityLocalId
            type = data.type
            targetId = data.targetId
            targetType = data.targetType.entityType
            presentation = data.presentation
            this.author = author
            // The author's uuid is copied as well. It survives when the descriptor is deleted and
            // the author link is cleared.
            authorUUID = author?.uuid
            this.timestamp = timestamp
            // Each change described in the data becomes a new change entity linked to this event.
            data.changes.forEach { changes.add(it.createFieldChange()) }
        }

        /** Reads the event types once, so the first audit query does not create them. */
        fun warmUpCaches() {
            XdEventType.initEntityType()
        }

        /**
         * An empty list gives an empty query, since reduce throws on an empty list. ["a", "b"]
         * gives targetType == "a" or targetType == "b".
         */
        fun getEventsForTargetType(types: List<String>): XdQuery<XdEvent> =
            if (types.isEmpty()) emptyQuery()
            else query(types.map { XdEvent::targetType eq it }.reduce { a, b -> a or b })
    }

    var id by xdLongProp()
    var type: XdEventType by xdLink1(XdEventType)
    var targetId by xdStringProp()
    var targetType by xdStringProp()
    var presentation by xdStringProp()
    /**
     * Deleting the descriptor clears the author link; authorUUID stays.
     */
    var author: XdEventOwnerDescriptor? by xdLink0_1(XdEventOwnerDescriptor, onTargetDelete = OnDeletePolicy.CLEAR)
    var authorUUID by xdStringProp()
    var timestamp by xdDateTimeProp()
    var eraseTimestamp by xdDateTimeProp()
    val bundle: XdPersistentEventBundle? by XdEventParentLinkProvider(XdEventParentProperty, "bundle")()
    val changes: XdMutableQuery<XdFieldChange> by XdEventChildrenLinkProvider(XdFieldChange::event, "changes")()

    /** The changes serialized in one piece, as written by a personal data erase. */
    var data: InputStream?
        get() = entity.getBlob(DATA_BLOB)
        set(value) {
            // Setting null deletes the blob, so apiChanges falls back to the change entities.
            if (value == null) entity.deleteBlob(DATA_BLOB) else entity.setBlob(DATA_BLOB, value)
        }

    /** The field changes: the serialized ones when there are, else those of the change entities. */
    val apiChanges: Collection<FieldChangeData>
        get() {
            // The stream is closed after reading. A missing or empty blob means no serialized
            // changes.
            val serialized = data?.use { it.readBytes() }
            return if (serialized != null && serialized.isNotEmpty()) {
                // The bytes must hold a Java-serialized collection of FieldChangeData.
                SerializationUtils.deserialize<Collection<FieldChangeData>>(serialized)
            } else {
                changes.asSequence().map { it.getDescriptor() }.toList()
            }
        }
}
