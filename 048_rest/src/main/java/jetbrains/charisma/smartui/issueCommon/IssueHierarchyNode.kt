package jetbrains.charisma.smartui.issueCommon

import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdIssueLink
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd

/**
 * A tree of issues by their subtask links. Issues that the search found are nodes; their parents that
 * it did not find are nodes too, marked as not matching, so every found issue is under its parents.
 */
class IssueHierarchyNode(val issue: Entity?, private val matches: Boolean) {
    val children: MutableList<IssueHierarchyNode> = ArrayList()

    fun notMatchesSearch(): Boolean = !matches

    companion object {
        const val SUBTASK = "Subtask"

        /** The root (with no issue) of the tree of the found issues. */
        @JvmStatic
        fun buildHierarchy(issues: Iterable<Entity>, filterData: FilterData?, root: Entity?): IssueHierarchyNode {
            val found = issues.map { it.toXd<XdIssue>() }
            val foundSet = found.toSet()
            val parentOf = HashMap<XdIssue, XdIssue>()
            // A child keeps only the first subtask parent found; later links to other parents are
            // ignored.
            XdIssueLink.all().asSequence().filter { it.prototype.name == SUBTASK }.forEach { parentOf.putIfAbsent(it.target, it.source) }
            val nodes = LinkedHashMap<XdIssue, IssueHierarchyNode>()
            // The root always counts as matching.
            val top = IssueHierarchyNode(root, true)
            // Each issue gets exactly one node, memoised in nodes, so a parent shared by several
            // found issues appears once.
            fun nodeOf(issue: XdIssue, seen: Set<XdIssue>): IssueHierarchyNode = nodes[issue] ?: run {
                // Parents reached only through links are marked as not matching.
                val node = IssueHierarchyNode(issue.entity, issue in foundSet)
                nodes[issue] = node
                // A parent already on the path upward is skipped, so a cycle of subtask links ends
                // at the root instead of recursing forever.
                val parent = parentOf[issue]?.takeIf { it !in seen }
                (if (parent != null) nodeOf(parent, seen + issue) else top).children.add(node)
                node
            }
            found.forEach { nodeOf(it, setOf(it)) }
            return top
        }
    }
}
