/*
 * Wraps issues in an issues element, with each one marshalled as an IssueOld.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.rest.issue.beans.IssueOld

@XmlRootElement(name = "issues")
@XmlType(name = "IssueOldList")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueOldList() {
    @XmlElement(name = "issue")
    var issue: List<IssueOld> = emptyList()

    /**
     * Converts eagerly, in the order of the iterable, so every IssueOld is built now rather than
     * during writing.
     */
    constructor(issues: Iterable<XdIssue>) : this() {
        issue = issues.map { IssueOld(it) }
    }
}
