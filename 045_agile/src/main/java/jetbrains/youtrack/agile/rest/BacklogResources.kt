package jetbrains.youtrack.agile.rest

import javax.ws.rs.DELETE
import javax.ws.rs.POST
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Resource
import jetbrains.youtrack.agile.settings.Agile

/** The issues of a board's backlog, as a tree or a list. */
interface BacklogTreeResource {
    fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>?
}

/** The backlog of a board as a tree of subtasks under their parents. */
@Produces(MediaType.APPLICATION_JSON)
open class AgileBacklogTreeResource(agile: Agile) : SubscribingBacklogTreeResource(agile, false), Resource<Entity>

/** The backlog of a board that has none: no issues. */
@Produces(MediaType.APPLICATION_JSON)
class NullBacklogResource : BacklogTreeResource, Resource<Entity> {
    /**
     * Always answers an empty list, never null.
     */
    @POST
    override fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>? = emptyList()
}

/** The live updates of a board's backlog that the request's subscription takes; DELETE stops them. */
class AgileBacklogSubscriptionResource(private val agile: Agile) : Resource<Entity> {
    @DELETE
    fun unsubscribe() {
        // Stops only the backlog part of the subscription; without a subscription nothing happens.
        agile.currentSubscription?.backlogSubscription = null
    }
}
