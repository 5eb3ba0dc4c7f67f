/*
 * Serves issue event history as JSON under /event: one list for a single issue that the caller may
 * read, and an admin-only paged feed of all events plus a raw debug view. Each handler runs its
 * security checks first, then either delegates to EventsRest or reads events directly. The class
 * is marked @Transactional, and EventsRest.findEvents depends on an open transaction.
 */
package jetbrains.youtrack.rest.event

import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam

import jetbrains.charisma.rest.HasAdminReadSecurityConstraint
import jetbrains.charisma.rest.IsLoggedInSecurityConstraint
import jetbrains.mps.webr.rpc.rest.filter.runtime.Transactional
import jetbrains.mps.webr.rpc.rest.runtime.Resource
import jetbrains.mps.webr.rpc.rest.runtime.Transformer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.event.persistent.getRealEventsDirect
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.rest.issue.checkAccess
import kotlinx.dnq.query.asIterable

import org.springframework.stereotype.Component

@Component
@Path("/event")
@Transactional
@Produces(
        "application/xml;charset=UTF-8",
        "application/json;charset=UTF-8")
class EventsResource : Resource {
    @GET
    @Path("/issueEvents/{issue}")
    @Produces("application/json")
    fun issueEvents(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue): List<IssueEventVO> {
        IsLoggedInSecurityConstraint.check()
        // The path segment has already become an XdIssue through the xdIssueById transformer, and
        // access is checked against that issue rather than requiring admin rights.
        issue.checkAccess(Operation.PRIVATE_READ)
        return EventsRest.eventsFor(issue)
    }

    @GET
    @Produces("application/json")
    fun get(@QueryParam("from") from: Long?, @QueryParam("maxResults") maxResults: Int?, @QueryParam("compact") compact: Boolean?): List<EventVO> {
        IsLoggedInSecurityConstraint.check()
        HasAdminReadSecurityConstraint.check()
        // Defaults are applied inside findEvents: from starts at 0, maxResults is 100, and a null
        // compact gives detailed output.
        return EventsRest.findEvents(from, maxResults, compact)
    }

    @GET
    @Path("/debug/{issue}")
    @Produces("application/json")
    fun debugIssue(@PathParam("issue") @Transformer("xdIssueById") issue: XdIssue): List<DebugEventVO>? {
        IsLoggedInSecurityConstraint.check()
        HasAdminReadSecurityConstraint.check()
        // Unlike issueEvents, this wraps each stored event as it is, without rebuilding old and
        // new property values.
        return getRealEventsDirect(issue, null)
                .asIterable()
                .map { DebugEventVO(it) }

    }
}
