package jetbrains.youtrack.event.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.NodeBase
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/** What an event did: made or removed its entity, or changed one of its links or properties. */
class XdEventType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdEventType>("EventType", TrackerStore) {
        val ADD by enumField {}
        val REMOVE by enumField {}
        val MODIFY by enumField {}
        val MODIFY_LINK by enumField {}
        val MODIFY_PROPERTY by enumField {}
    }
}

/**
 * A stored change of an issue. A property change keeps the value before it; a link change keeps the entities
 * added and removed. The changed entity is kept in the raw link "target", so an event can name any entity.
 */
class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>(TrackerStore) {
        private const val TARGET = "target"
        private const val OLD_VALUE = "oldValue"
        private const val ADDED = "added"
        private const val REMOVED = "removed"

        /**
         * An issue's ADD event passes a null memberName; property and link events pass the
         * member's name.
         */
        fun new(type: XdEventType, issue: XdIssue, target: Entity, author: XdUser, timestamp: Long, memberName: String?): XdAbstractEvent =
                new {
                    this.type = type
                    this.issue = issue
                    this.author = author
                    this.timestamp = timestamp
                    this.memberName = memberName
                    // Stored as a raw link, so the target may be an attachment or any other
                    // entity, not just the issue.
                    entity.setLink(TARGET, target)
                }
    }

    var type by xdLink1(XdEventType)
    /**
     * Deleting the issue or the author deletes its events too.
     */
    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var author: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    var timestamp by xdLongProp()
    var memberName by xdStringProp()

    /** The events of a store are numbered in the order they were made. */
    val id: Long get() = entityLocalId
    /**
     * Throws when the event has no target; new always sets one.
     */
    val target: Entity get() = entity.getLink(TARGET)!!
    val isPropertyChange: Boolean get() = type == XdEventType.MODIFY_PROPERTY
    val addedLinks: List<Entity> get() = entity.getLinks(ADDED).toList()
    val removedLinks: List<Entity> get() = entity.getLinks(REMOVED).toList()

    /** Keeps the value the property had before the event; a blob property's value is kept as a blob. */
    fun setOldPropertyValue(value: Comparable<*>?, isBlob: Boolean) {
        // A null old value stores nothing, so getOldPropertyValue later gives null for it.
        if (value == null) return
        // A blob value is kept as its string form.
        if (isBlob) entity.setBlobString(OLD_VALUE, value.toString()) else entity.setProperty(OLD_VALUE, value)
    }

    fun addLinks(added: Iterable<Entity>, removed: Iterable<Entity>) {
        added.forEach { entity.addLink(ADDED, it) }
        removed.forEach { entity.addLink(REMOVED, it) }
    }

    /** The value the property had before the event, given the value it had right after it. */
    fun getOldPropertyValue(newValue: Comparable<*>?): Comparable<*>? =
            if (isPropertyChange) entity.getProperty(OLD_VALUE) ?: entity.getBlobString(OLD_VALUE) else newValue
}

/** The events that changed the entity, for an issue also those of its attachments (those the node picks, when one is given), the newest first. */
fun getRealEventsDirect(entity: XdEntity, node: NodeBase?): XdQuery<XdAbstractEvent> =
        (if (node == null) XdAbstractEvent.all() else XdAbstractEvent.query(node)).asSequence()
                .filter { it.target == entity.entity || it.issue == entity }
                .sortedByDescending { it.id }
                .asQuery(XdAbstractEvent)
