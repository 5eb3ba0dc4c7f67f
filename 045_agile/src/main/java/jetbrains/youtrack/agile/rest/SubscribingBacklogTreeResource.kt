/*
 * Serves an agile board's backlog issue tree over POST and, for full-tree loads, attaches a
 * live-update backlog subscription. getTree chooses between the whole tree filtered by the query
 * parameter and the branch of a single issue. After the loader builds the hierarchy,
 * onHierarchyBuilt records which issues matched and collects their projects. It then stores the
 * resulting BacklogSubscriptionImpl on the board's current subscription.
 */
package jetbrains.youtrack.agile.rest

import com.jetbrains.teamsys.dnq.database.UniversalEmptyEntityIterable
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import javax.ws.rs.POST
import jetbrains.charisma.main.findSecuredByIdOrNull
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.issue.IssueNode
import jetbrains.charisma.persistent.issue.IssueTreeLoader
import jetbrains.charisma.persistent.queries.toTransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.iterate.EntityIterableBase
import jetbrains.exodus.query.TreeKeepingEntityIterable
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogSubscription
import jetbrains.youtrack.agile.sprint.liveupdate.BacklogSubscriptionImpl
import jetbrains.youtrack.agile.sprint.liveupdate.Subscription
import jetbrains.youtrack.gaprest.filters.gapRequest
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.toXd
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.isEmpty

/**
 * The board must have a backlog, because the non-null assertion throws when it is absent.
 */
open class SubscribingBacklogTreeResource(val agile: Agile, flatten: Boolean) : IssueTreeLoader(
        agile.xdEntity.backlog!!,
        flatten),
        BacklogTreeResource {
    /**
     * The posted nodes are ignored, so the result depends only on request parameters. An issue id
     * under subTree for which no issue is found yields an empty list.
     */
    @POST
    override fun getTree(ignored: Iterable<IssueNode>): Iterable<IssueNode>? {
        val id = gapRequest?.getParameter("subTree")
        if (id == null) {
            val query = gapRequest?.getParameter("query")
            return getIssuesTree(query, null, 0)
        }
        val issue = findSecuredByIdOrNull(Issue::class.java, id)

        if (issue != null) {
            return getSubTree(issue)
        }
        return emptyList<IssueNode>()
    }

    /**
     * This runs only for full-tree requests, so expanding a sub-tree never replaces the board's
     * subscription. With no current subscription, nothing is recorded.
     */
    override fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity>) {
        if (gapRequest?.getParameter("subTree") == null) {
            val currentSubscription = agile.currentSubscription
            if (currentSubscription != null) {
                val issuesMap = createMatchIssueMap(result)
                currentSubscription.backlogSubscription = createBacklogSubscription(agile, issuesMap, currentSubscription, iterable, result)
            }
        }
    }

    companion object {
        /**
         * Joins the project of every issue in the result with the backlog's query projects,
         * falling back to the board's projects when the backlog query is empty. The set collapses
         * duplicates.
         */
        private fun getProjects(agile: Agile, result: List<IssueNode>): Set<Entity> {
            val backlog = agile.backlog
            var queryProjects: XdQuery<*> = backlog!!.xdEntity.queryProjects
            if (queryProjects.isEmpty()) {
                queryProjects = agile.xdEntity.projects
            }
            val session = DnqUtils.getCurrentTransientSession()
            val projects = Collections.newSetFromMap(ConcurrentHashMap<Entity, Boolean>(result.size))
            for (node in result) {
                val entity = node.issue
                // Each node's issue id is loaded into the current transient session before its
                // project is read. Nodes with no issue or no project add nothing.
                val project = if (entity == null) null else toTransientEntity(entity, session)
                val projectEntity = if (project == null) null else project.toXd<XdIssue>().project?.entity
                if (projectEntity != null) {
                    projects.add(projectEntity)
                }
            }
            projects.addAll(queryProjects.entityIterable)
            return projects
        }

        // An iterable backed by an empty source is reported as null
        private fun adjustIterable(iterable: Iterable<Entity>): Iterable<Entity>? {
            val unwrapped = unwrap(iterable)

            if (unwrapped != null) {
                if (unwrapped.getSource() === EntityIterableBase.EMPTY ||
                        unwrapped.getSource() === UniversalEmptyEntityIterable.INSTANCE) {
                    return null
                }
            }

            return iterable
        }

        /**
         * A TreeKeepingEntityIterable is instantiated first so that its instance exists. Any other
         * iterable type, or an instance of another type, gives null, and adjustIterable then
         * passes the original iterable through unchanged.
         */
        private fun unwrap(iterable: Iterable<Entity>): EntityIterableBase? {
            when (iterable) {
                is TreeKeepingEntityIterable -> {
                    iterable.instantiate()
                    val instance = iterable.getInstance()
                    if (instance is EntityIterableBase) {
                        return instance
                    }
                }
                is EntityIterableBase -> return iterable
            }
            return null
        }

        /**
         * Maps each issue id in the result to whether its node matched. Nodes without an issue are
         * left out, and a repeated id keeps the flag of its last node.
         */
        private fun createMatchIssueMap(nodes: ArrayList<IssueNode>): ConcurrentHashMap<EntityId, Boolean> {
            val map = ConcurrentHashMap<EntityId, Boolean>(nodes.size)

            for (node in nodes) {
                val id = node.issue
                if (id != null) {
                    map[id] = node.matches
                }
            }

            return map
        }

        /**
         * The iterable handed on becomes null when its source is one of the known empty entity
         * iterables.
         */
        fun createBacklogSubscription(agile: Agile, issueMap: ConcurrentHashMap<EntityId, Boolean>, subscription: Subscription, iterable: Iterable<Entity>, result: List<IssueNode>): BacklogSubscription {
            val projects = getProjects(agile, result)

            return BacklogSubscriptionImpl(issueMap, projects, subscription, adjustIterable(iterable))
        }
    }
}
