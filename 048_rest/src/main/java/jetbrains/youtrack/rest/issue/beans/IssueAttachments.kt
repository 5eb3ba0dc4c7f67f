/*
 * Wraps a collection of persistent attachments as a fileUrls element, turning each into an
 * IssueAttachment in iteration order; an empty input gives an empty list.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "fileUrls")
@XmlType(name = "IssueAttachments")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueAttachments {
    /**
     * Written as repeated fileUrl elements directly under the root, with no wrapper element.
     */
    @XmlElement(name = "fileUrl")
    lateinit var fileUrl: List<IssueAttachment>

    constructor()

    constructor(attachments: Iterable<XdIssueAttachment>) : this() {
        fileUrl = attachments.map { IssueAttachment(it) }
    }
}
