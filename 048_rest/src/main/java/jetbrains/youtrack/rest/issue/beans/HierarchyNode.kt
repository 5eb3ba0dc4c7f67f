/*
 * Turns an issue hierarchy tree into a tree of JAXB beans for XML output, one node element per
 * source node. The second constructor copies the node's issue and inverts its search-mismatch
 * flag. It then builds each child recursively with the same wikify, globalLinks and field filter,
 * so every level is rendered under the same settings.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.smartui.issueCommon.IssueHierarchyNode
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

@XmlRootElement(name = "node")
@XmlType(name = "HierarchyNode")
@XmlAccessorType(XmlAccessType.FIELD)
class HierarchyNode {
    @XmlElement(name = "issue")
    var issue: Issue? = null

    @XmlElement(name = "matchSearch")
    var matchSearch: Boolean = true

    @XmlElementWrapper(name = "children")
    @XmlElement(name = "child")
    lateinit var child: List<HierarchyNode>

    constructor()

    constructor(node: IssueHierarchyNode, wikify: Boolean, globalLinks: Boolean, shouldIncludeField: (String) -> Boolean) : this() {
        // A node without an issue keeps issue null, so no issue element is written for that node.
        issue = node.issue?.let { Issue(it.toXd<XdIssue>(), wikify, globalLinks, shouldIncludeField) }
        matchSearch = !node.notMatchesSearch()
        // A leaf maps to an empty list, which still initializes the lateinit property before
        // marshalling.
        child = node.children.map { HierarchyNode(it, wikify, globalLinks, shouldIncludeField) }
    }
}
