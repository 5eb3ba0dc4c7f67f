/*
 * Extends the detailed event view with the readable id and project short name of the event's
 * issue, both read once during construction.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

@XmlRootElement(name = "issueEvent")
@XmlType(name = "IssueEvent")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueEventVO(e: Event? = null) : DetailedEventVO(e) {

    @XmlAttribute(name = "issueId")
    val issueId: String

    @XmlAttribute(name = "projectKey")
    val projectKey: String?

    init {
        // The event must be non-null and belong to an issue, which is why findEvents chooses this
        // type only for issue targets.
        val xdIssue = e!!.issue.toXd<XdIssue>()
        issueId = xdIssue.idReadable
        projectKey = xdIssue.project.shortName
    }
}
