/*
 * Describes an attachment change as a field named attachments. Its oldValue and newValue each hold
 * zero or one attachment, chosen by the event type.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType
import jetbrains.youtrack.rest.issue.beans.IssueAttachments

import kotlinx.dnq.toXd

@XmlRootElement(name = "field")
@XmlType(name = "AttachmentChangeField")
class AttachmentChangeFieldVO(event: Event? = null) : CompatibleFieldVO("attachments") {
    @XmlElement(name = "oldValue")
    val oldValue: IssueAttachments

    @XmlElement(name = "newValue")
    val newValue: IssueAttachments

    /**
     * The two checks are independent. A REMOVE event gives oldValue holding the target and an
     * empty newValue, ADD gives the reverse, and any other type leaves both empty.
     */
    init {
        oldValue = if (event!!.type.toXd<XdEventType>() == XdEventType.REMOVE) {
            IssueAttachments(listOf(event.target.toXd()))
        } else {
            IssueAttachments(listOf())
        }
        newValue = if (event.type.toXd<XdEventType>() == XdEventType.ADD) {
            IssueAttachments(listOf(event.target.toXd()))
        } else {
            IssueAttachments(listOf())
        }
    }
}
