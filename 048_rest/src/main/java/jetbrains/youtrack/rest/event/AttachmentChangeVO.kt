/*
 * Renders an attachment event as a change element that lists removed and added attachments next to
 * the member attribute set by ChangeVO.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.rest.issue.beans.IssueAttachments

import kotlinx.dnq.toXd

@XmlRootElement(name = "attachment")
@XmlType(name = "AttachmentChange")
@XmlAccessorType(XmlAccessType.FIELD)
class AttachmentChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * A null event throws here.
     */
    @XmlElement(name = "removed")
    val removed: IssueAttachments = getAttachments(event!!, XdEventType.REMOVE)

    @XmlElement(name = "added")
    val added: IssueAttachments = getAttachments(event!!, XdEventType.ADD)

    /**
     * Returns a one-item list holding the event's target when the event type equals the requested
     * type, and an empty list otherwise. So for an ADD event, added holds the attachment and
     * removed is empty, and for any other type both lists are empty.
     */
    private fun getAttachments(event: Event, type: XdEventType): IssueAttachments {
       return if (event.type.toXd<XdEventType>() == type) {
            IssueAttachments(listOf(event.target.toXd()))
        } else {
            IssueAttachments(listOf())
        }
    }
}
