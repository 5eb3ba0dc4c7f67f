package jetbrains.charisma.persistent.issue

import com.fasterxml.jackson.annotation.JsonIgnore
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.persistent.Issue
import jetbrains.charisma.persistent.loggedInUser
import jetbrains.charisma.persistent.parser
import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.youtrack.persistent.XdSavedQuery

/**
 * An issue of a tree listed in order: its depth, and whether the search found it (else it is above one that
 * the search found).
 */
open class IssueNode(@get:JsonIgnore val issue: EntityId?, val matches: Boolean, val level: Int) : DelegateProvider<IssueNode>() {
    /**
     * A node with no issue gets an empty id.
     */
    override val id: String get() = issue?.toString() ?: ""
}

/**
 * Lists the issues that a saved search finds (narrowed by a query), which the user may read: as a tree of their
 * subtask links, each under the issues above it, or as a flat list when [flatten].
 */
abstract class IssueTreeLoader(private val savedQuery: XdSavedQuery, private val flatten: Boolean) {
    /** The issues that the saved search and [query] find; under [parent] only, when it is given. */
    fun getIssuesTree(query: String?, parent: Issue?, level: Int): List<IssueNode> {
        // Read once, so the searches and the callback's later searches all run as the same user.
        val user = loggedInUser
        val found = find(query, user)
        val result = ArrayList<IssueNode>()
        if (flatten) {
            // A flat list puts every found issue at the same level and marks it as found.
            found.forEach { result.add(IssueNode(it.id, true, level)) }
        } else {
            val top = IssueHierarchyNode.buildHierarchy(found, null, null)
            // A parent that is not in the tree gives an empty list.
            val start = if (parent == null) top else findNode(top, parent.entity.id) ?: return emptyList()
            // The start node itself is not listed, only the nodes under it, from the given level
            // down.
            addNodes(start.children, level, result)
        }
        // The callback gets a search that runs again at every iteration, not the list already
        // found.
        onHierarchyBuilt(result, Iterable { find(query, user).iterator() })
        return result
    }

    /** The issues under the issue in the tree of what the saved search finds. */
    fun getSubTree(issue: Issue): List<IssueNode> = getIssuesTree(null, issue, 0)

    /** Called with every tree listed and the searches that found its issues, which search again (as the same user) at each iteration. */
    open fun onHierarchyBuilt(result: ArrayList<IssueNode>, iterable: Iterable<Entity>) {}

    private fun find(query: String?, user: Entity): List<Entity> {
        val saved = search(savedQuery.query, user)
        // A null or blank query leaves what the saved search found as it is.
        if (query.isNullOrBlank()) return saved
        // Only the ids are kept, so the filter keeps the saved search's order.
        val narrowed = search(query, user).map { it.id }.toSet()
        return saved.filter { it.id in narrowed }
    }

    private fun search(query: String?, user: Entity): List<Entity> {
        val parsed = parser.parse(null, query ?: "", Context())
        // Both searches run for the given user through me and secure, so only issues that user may
        // read are listed.
        return requestBuilderFactory.newRequestBuilder(parsed, Context()).me(user).secure().issues().toList()
    }

    private fun findNode(node: IssueHierarchyNode, id: EntityId): IssueHierarchyNode? =
            if (node.issue?.id == id) node else node.children.asSequence().mapNotNull { findNode(it, id) }.firstOrNull()

    private fun addNodes(nodes: List<IssueHierarchyNode>, level: Int, result: MutableList<IssueNode>) {
        nodes.forEach {
            // Each node comes before its children, which are one level deeper.
            result.add(IssueNode(it.issue?.id, !it.notMatchesSearch(), level))
            addNodes(it.children, level + 1, result)
        }
    }
}
