/*
 * Keeps the open sprint-board streams in a map by id and the backlog subscriptions in a set, and
 * fans each flushed issue change out to them. subscribe registers a stream and writes its first
 * event. onIssuesChanged first drops closed streams, then for every transaction loads the issue
 * into the current transient store and runs the board check and the backlog check on it. Every
 * event goes through send, which writes the type and data as JSON and removes the stream when the
 * write fails. getCurrentSubscription lets later requests find their own stream by header.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import com.fasterxml.jackson.databind.ObjectMapper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.core.MediaType
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.containsIssue
import jetbrains.youtrack.agile.sprint.ReEstimateDTO
import jetbrains.youtrack.agile.sprint.RemoveFromAgileDTO
import jetbrains.youtrack.agile.sprint.RemoveFromSprintDTO
import jetbrains.youtrack.event.liveupdate.liveUpdateLog
import jetbrains.youtrack.event.liveupdate.toTransientEntity
import jetbrains.youtrack.event.persistent.EventProducerImpl
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.OutboundEvent
import org.springframework.stereotype.Service

/**
 * The live-update streams of sprint boards. After each flush it tells every stream about the changed issues
 * that are on its board (its sprint, its query, readable by its owner) and those that left it, and every
 * backlog subscription about the issues of its projects that its search finds or found.
 */
@Service("sprintListenerContainer")
class SprintListenerContainer : EventProducerImpl.Listener {
    /**
     * Keyed by the subscription's random id, the value a client later sends in the subscription
     * header; a concurrent map, so entries can be added and removed while another call iterates
     * it.
     */
    private val subscriptions = ConcurrentHashMap<String, SubscriptionImpl>()
    /**
     * A concurrent key set; an entry stays until unsubscribe is called for it.
     */
    private val backlogSubscriptions: MutableSet<BacklogSubscription> = ConcurrentHashMap.newKeySet()
    private val mapper = ObjectMapper()

    /** Opens a stream of the sprint's board for [owner]; its first event names the subscription. */
    fun subscribe(output: EventOutput, sprint: XdSprint, owner: TransientEntity, search: Iterable<Entity>?,
                  hasSorting: Boolean, omitEventNames: Boolean): Subscription {
        // The stream is put in the map before its first event is sent, so a failed first write
        // goes through remove and takes it out again.
        val subscription = SubscriptionImpl(output, this, omitEventNames, UUID.randomUUID().toString(), sprint, owner, search, hasSorting)
        subscriptions[subscription.id] = subscription
        send(subscription, SUBSCRIBED, mapOf("id" to subscription.id, "sprint" to sprint.entityId.toString()))
        return subscription
    }

    fun subscribe(backlogSubscription: BacklogSubscription) {
        backlogSubscriptions.add(backlogSubscription)
    }

    fun unsubscribe(backlogSubscription: BacklogSubscription) {
        backlogSubscriptions.remove(backlogSubscription)
    }

    /** The open subscription that the request names in its [SUBSCRIPTION_HEADER], when it is to a sprint of the board. */
    fun getCurrentSubscription(agile: Entity): Subscription? {
        // Without the header, or with an id no longer in the map, there is no current
        // subscription; a closed stream, or one on another board's sprint, also gives null.
        val id = gapRequest?.getHeader(SUBSCRIPTION_HEADER) ?: return null
        return subscriptions[id]?.takeIf { !it.isClosed() && it.sprint.agile.entityId == agile.id }
    }

    override fun onIssuesChanged(txns: List<EventProducerImpl.RingBufferTxn>) {
        // Closed streams are pruned first, so a stream the client dropped is forgotten on the next
        // flush even when no event would be written to it.
        subscriptions.values.filter { it.isClosed() }.forEach { remove(it) }
        // With no board streams no backlog is served either, since each backlog sends only through
        // its parent stream.
        if (subscriptions.isEmpty()) return
        for (txn in txns) {
            // Each transaction's issue is loaded once and shared by all subscriptions.
            val issue = txn.issue.toTransientEntity(DnqUtils.getTransientStore())
            subscriptions.values.forEach { onIssueChanged(it, txn, issue) }
            backlogSubscriptions.forEach { onBacklogIssueChanged(it, txn, issue) }
        }
    }

    private fun onIssueChanged(subscription: SubscriptionImpl, txn: EventProducerImpl.RingBufferTxn, issue: TransientEntity) {
        val sprint = subscription.sprint
        // A deleted sprint ends its stream without an event.
        if (sprint.isRemoved) return remove(subscription)
        val agile = sprint.agile
        // On the board means: the issue still exists, is in the sprint, is among the query's
        // results when there is a query, and the owner can read it; search.any walks the query's
        // results for each changed issue.
        val onBoard = !issue.isRemoved && sprint.containsIssue(issue.toXd()) &&
                subscription.search.let { search -> search == null || search.any { it.id == issue.id } } &&
                subscription.owner.canReadIssue(issue)
        // The data carries the summary fields only when the issue is on the board.
        val issueData = issueData(issue, onBoard)
        if (onBoard) {
            send(subscription, ISSUE_CHANGED, mapOf("issue" to issueData, "subtasksOnly" to txn.subtasksOnly))
            // Re-estimate events follow the change event, one per message that names this stream's
            // board.
            txn.messages.filterIsInstance<ReEstimateDTO>().filter { agile.entityId in it.agiles }.forEach {
                send(subscription, RE_ESTIMATE, mapOf("issue" to issueData, "oldValue" to it.oldValue, "newValue" to it.newValue))
            }
            return
        }
        // Otherwise the issue is sent as removed when a message says it left this sprint or this
        // board, or when its old or current project is one of the board's; so a changed issue of a
        // board project that is not on the board is also sent as removed.
        val removedByMessage = txn.messages.any {
            it is RemoveFromSprintDTO && it.sprint == sprint.entityId || it is RemoveFromAgileDTO && it.agile == agile.entityId
        }
        val projects = agile.projects.asSequence().map { it.entityId }.toSet()
        // A deleted issue has no current project to read, so only its old project is checked.
        val ofBoardProjects = txn.oldProject in projects || !issue.isRemoved && issue.toXd<XdIssue>().project.entityId in projects
        if (removedByMessage || ofBoardProjects) {
            send(subscription, ISSUE_REMOVED, mapOf("issue" to issueData))
        }
    }

    private fun onBacklogIssueChanged(backlog: BacklogSubscription, txn: EventProducerImpl.RingBufferTxn, issue: TransientEntity) {
        // Only backlogs attached to a board stream of this container are served, and their events
        // go out through that stream.
        val subscription = backlog.parent as? SubscriptionImpl ?: return
        val projects = backlog.projects.map { it.id }.toSet()
        val project = if (issue.isRemoved) null else issue.toXd<XdIssue>().project.entityId
        // Issues outside the backlog's projects, both now and before the change, are skipped.
        if (project !in projects && txn.oldProject !in projects) return
        // A deleted issue never matches; a null backlog search also means no match, unlike the
        // board's null search, which takes every issue.
        val matches = project != null && backlog.search?.any { it.id == issue.id } == true && subscription.owner.canReadIssue(issue)
        // A non-matching issue is still sent when the snapshot holds it, which tells the stream
        // that an issue it held no longer matches.
        if (matches || backlog.snapshotIssues.containsKey(issue.id)) {
            send(subscription, BACKLOG_CHANGED, mapOf("issue" to issueData(issue, matches), "matches" to matches))
        }
    }

    /** The issue's id; with its readable id and summary when the owner may see it. */
    private fun issueData(issue: TransientEntity, visible: Boolean): Map<String, Any?> {
        // Only the id is sent when the issue is not visible.
        if (!visible) return mapOf("id" to issue.id.toString())
        val xdIssue = issue.toXd<XdIssue>()
        return mapOf("id" to issue.id.toString(), "idReadable" to xdIssue.idReadable, "summary" to xdIssue.summary,
                "resolved" to xdIssue.resolved)
    }

    private fun send(subscription: SubscriptionImpl, name: String, data: Map<String, Any?>) {
        val builder = OutboundEvent.Builder()
        // With omitEventNames the event has no name, and the JSON always carries the name under
        // type, e.g. {"type":"issueRemoved","issue":{"id":...}}.
        if (!subscription.omitEventNames) builder.name(name)
        val event = builder.mediaType(MediaType.APPLICATION_JSON_TYPE)
                .data(String::class.java, mapper.writeValueAsString(mapOf("type" to name) + data)).build()
        // The lambda builds the timing message, with time divided by 1000000 for the milliseconds
        // shown; any write failure is logged at debug level and the stream is removed.
        try {
            subscription.write(event) { time -> "Live update $name to ${subscription.id} took ${time / 1000000} ms" }
        } catch (e: Exception) {
            liveUpdateLog.debug { "Live update subscription ${subscription.id} closed: $e" }
            remove(subscription)
        }
    }

    private fun remove(subscription: SubscriptionImpl) {
        subscriptions.remove(subscription.id)
        // The stream leaves the map first, so no later flush picks it up while it closes.
        subscription.backlogSubscription = null
        subscription.close()
    }

    companion object {
        /** The header in which a request names its live-update subscription. */
        const val SUBSCRIPTION_HEADER = "X-Live-Update-Subscription"
        /**
         * Event names; each is sent as the event name unless omitted, and always as the JSON type
         * field.
         */
        const val SUBSCRIBED = "subscribed"
        const val ISSUE_CHANGED = "issueChanged"
        const val ISSUE_REMOVED = "issueRemoved"
        const val RE_ESTIMATE = "reEstimate"
        const val BACKLOG_CHANGED = "backlogChanged"
    }
}
