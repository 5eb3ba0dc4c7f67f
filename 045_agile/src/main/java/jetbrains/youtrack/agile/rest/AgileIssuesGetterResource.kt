package jetbrains.youtrack.agile.rest

import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.charisma.persistent.Issue
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.gaprest.db.util.find

/** The issues of a board's cards: a POST of issues (by their ids) answers those of them on the board that the user may read. */
@Produces(MediaType.APPLICATION_JSON)
class AgileIssuesGetterResource(private val agile: Agile) : Resource<Entity> {
    /**
     * Drops issues the user may not read and those in no sprint of this board; the request's order
     * is kept.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    fun getIssues(issues: List<Issue>): List<Issue> =
            issues.map { it.find() }.filter { issue ->
                issue.canAccess() && agile.xdEntity.getIssueSprints(issue.xdEntity).any()
            }
}
