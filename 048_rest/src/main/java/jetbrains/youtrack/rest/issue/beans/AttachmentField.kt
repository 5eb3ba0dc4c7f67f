/*
 * JAXB bean written as a "field" element named "attachments" that holds one "value" child per
 * issue attachment. The second constructor converts each persistent attachment into an
 * AttachmentFieldValue. The no-arg constructor leaves value unset for the unmarshaller.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdIssueAttachment

@XmlRootElement(name = "field")
@XmlType(name = "AttachmentField")
@XmlAccessorType(XmlAccessType.FIELD)
class AttachmentField : IssueField {

    @XmlElement(name = "value")
    lateinit var value: List<AttachmentFieldValue>

    constructor() : super("attachments")

    /**
     * The mapping keeps the input order, and an empty iterable gives an empty list.
     */
    constructor(attachments: Iterable<XdIssueAttachment>) : this() {
        this.value = attachments.map { attachment: XdIssueAttachment -> AttachmentFieldValue(attachment) }
    }

}
