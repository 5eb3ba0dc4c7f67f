/*
 * Wraps issues as an issueCompacts element, turning each into an Issue bean in iteration order
 * with the caller's wikify flag and field filter.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssue

@XmlRootElement(name = "issueCompacts")
@XmlType(name = "IssueList")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueList {
    @XmlElement(name = "issue")
    lateinit var issue: List<Issue>

    constructor()

    constructor(issues: Iterable<XdIssue>, wikifyDescription: Boolean, shouldIncludeField: (String) -> Boolean) : this() {
        // The third Issue argument is fixed to false here, whereas HierarchyNode passes its
        // caller's globalLinks value in that position.
        this.issue = issues.map { Issue(it, wikifyDescription, false, shouldIncludeField) }
    }
}
