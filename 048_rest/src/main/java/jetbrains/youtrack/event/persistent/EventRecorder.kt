package jetbrains.youtrack.event.persistent

import jetbrains.charisma.persistent.xdLoggedInUserOrNull
import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.toXd

/**
 * Keeps the history of issues: on each flush, an event for every issue made, for every property and link of an
 * issue changed (an attachment added or removed: an event of the attachment), and for every link between issues
 * made or removed (on both issues, under the name the link has from each). Changes made by no user (the store's
 * own) and the bookkeeping of the last change are not kept.
 */
class EventRecorder : TransientStoreSessionListener {
    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: Set<TransientEntityChange>) {
        // Issues and the links between issues are kept apart; every other entity type in the flush
        // is ignored.
        val changes = changedEntities.filter { it.transientEntity.type == XdIssue.entityType || it.transientEntity.type == XdIssueLink.entityType }
        if (changes.isEmpty()) return
        // With no logged-in user nothing at all is recorded for this flush.
        val author = xdLoggedInUserOrNull ?: return
        // All events of one flush share this timestamp.
        val now = System.currentTimeMillis()
        for (change in changes) {
            when (change.transientEntity.type) {
                XdIssue.entityType -> recordIssueChange(change, author, now)
                XdIssueLink.entityType -> recordLinkChange(change, author, now)
            }
        }
    }

    private fun recordIssueChange(change: TransientEntityChange, author: XdUser, now: Long) {
        val entity = change.transientEntity
        val issue = entity.toXd<XdIssue>()
        // Removing an issue records nothing; only ADD and UPDATE make events.
        when (change.changeType) {
            EntityChangeType.ADD -> XdAbstractEvent.new(XdEventType.ADD, issue, entity, author, now, null)
            EntityChangeType.UPDATE -> {
                val before = change.snapshotEntity
                // Each changed property makes its own event; "updated" and "updatedBy" make none.
                change.changedProperties.orEmpty().filter { it !in bookkeeping }.forEach { name ->
                    val isBlob = name in before.blobNames || name in entity.blobNames
                    val old = if (isBlob) before.getBlobString(name) else before.getProperty(name)
                    XdAbstractEvent.new(XdEventType.MODIFY_PROPERTY, issue, entity, author, now, name).setOldPropertyValue(old, isBlob)
                }
                change.changedLinks.orEmpty().filter { it !in bookkeeping }.forEach { name ->
                    val old = before.getLinks(name).toList()
                    val new = entity.getLinks(name).toList()
                    if (name == ATTACHMENTS) {
                        // an attachment added or removed is an event of the attachment, which its history shows
                        (new - old).forEach { XdAbstractEvent.new(XdEventType.ADD, issue, it, author, now, name) }
                        (old - new).forEach { XdAbstractEvent.new(XdEventType.REMOVE, issue, it, author, now, name) }
                    } else {
                        XdAbstractEvent.new(XdEventType.MODIFY_LINK, issue, entity, author, now, name).addLinks(new - old, old - new)
                    }
                }
            }
            else -> {}
        }
    }

    private fun recordLinkChange(change: TransientEntityChange, author: XdUser, now: Long) {
        val added = change.changeType == EntityChangeType.ADD
        // Only a link made or removed is recorded; an UPDATE of a link is ignored.
        if (!added && change.changeType != EntityChangeType.REMOVE) return
        // A removed link is read from its snapshot, as it was before the flush.
        val link = if (added) change.transientEntity else change.snapshotEntity
        // A link lacking its prototype, source or target records nothing.
        val prototype = link.getLink("prototype")?.toXd<XdIssueLinkPrototype>() ?: return
        val source = link.getLink("source") ?: return
        val target = link.getLink("target") ?: return
        fun record(from: Entity, to: Entity, role: String) {
            // The event's issue is the entity at this end, read as an issue.
            val event = XdAbstractEvent.new(XdEventType.MODIFY_LINK, from.toXd(), from, author, now, role)
            if (added) event.addLinks(listOf(to), emptyList()) else event.addLinks(emptyList(), listOf(to))
        }
        // Two events per link, one on each issue, named by the role the link has from that issue.
        record(source, target, prototype.sourceToTarget)
        record(target, source, prototype.targetToSource)
    }

    companion object {
        private val bookkeeping = setOf("updated", "updatedBy")
        private const val ATTACHMENTS = "attachments"
    }
}
