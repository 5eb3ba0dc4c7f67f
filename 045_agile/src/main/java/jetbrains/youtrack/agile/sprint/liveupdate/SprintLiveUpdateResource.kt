/*
 * Resolves the sprint inside a read-only transaction, builds the search for the query, and hands a
 * new event stream to the shared container, which is then returned to the client and held open.
 * The container writes the first event before the stream is returned.
 */
package jetbrains.youtrack.agile.sprint.liveupdate

import javax.ws.rs.GET
import javax.ws.rs.NotFoundException
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.getReportedIssues
import jetbrains.youtrack.agile.persistence.getReportedIssuesSorted
import jetbrains.youtrack.agile.settings.sprintListenerContainer
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Operation
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.util.findById
import org.glassfish.jersey.media.sse.EventOutput
import org.glassfish.jersey.media.sse.SseFeature

/**
 * The live updates of a sprint's board as server-sent events, for the logged-in user; [Board.QUERY_PARAM_NAME]
 * narrows the board as it does the board itself. The first event names the subscription, which the user's
 * later requests give in [SprintListenerContainer.SUBSCRIPTION_HEADER].
 */
@Path("sprintLiveUpdates")
class SprintLiveUpdateResource {
    @GET
    @Path("{sprintId}")
    @Produces(SseFeature.SERVER_SENT_EVENTS)
    fun subscribe(@PathParam("sprintId") sprintId: String,
                  @QueryParam(Board.QUERY_PARAM_NAME) query: String?,
                  @QueryParam("omitEventNames") omitEventNames: Boolean): EventOutput =
            TrackerStore.store.transactional(readonly = true) {
                // An id that fails to resolve, whether it throws or points at a removed sprint,
                // ends in a 404, just as a sprint the user may not read does.
                val sprint = try {
                    XdSprint.findById(sprintId).takeUnless { it.isRemoved }
                } catch (e: RuntimeException) {
                    null
                }
                if (sprint == null || !sprint.isAccessible(Operation.READ)) throw NotFoundException()
                // A blank or missing query gives null, meaning no narrowing; otherwise each
                // iterator() call runs the sprint's query afresh, so later membership checks see
                // current results.
                val search = if (query.isNullOrBlank()) null else Iterable<Entity> {
                    sprint.getReportedIssues(query).asSequence().map { it.entity }.iterator()
                }
                // Sorting counts only when the query has sort terms, read from the second part of
                // the sorted result.
                val hasSorting = !query.isNullOrBlank() && sprint.getReportedIssuesSorted(query).second.any()
                EventOutput().also {
                    sprintListenerContainer.subscribe(it, sprint, xdLoggedInUser.entity as TransientEntity, search, hasSorting, omitEventNames)
                }
            }
}
