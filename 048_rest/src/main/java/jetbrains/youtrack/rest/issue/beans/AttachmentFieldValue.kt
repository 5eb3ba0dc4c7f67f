/*
 * JAXB bean for one attachment, written as a "value" element. Its text is the attachment name, and
 * its id and url attributes identify and locate the stored file. The persistent-attachment
 * constructor fills all three fields, and the no-arg constructor leaves them unset.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.youtrack.persistent.XdIssueAttachment

import webr.framework.url.UrlUtil

@XmlRootElement(name = "value")
@XmlType(name = "AttachmentFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class AttachmentFieldValue {

    @XmlAttribute(name = "id")
    lateinit var id: String

    @XmlAttribute(name = "url")
    lateinit var url: String

    @XmlValue
    lateinit var value: String

    constructor() {
    }

    constructor(attachment: XdIssueAttachment) : this() {
        // The id is the entity id rendered as a string.
        this.id = attachment.entityId.toString()
        // The URL is built from the underlying entity, not the wrapper.
        this.url = UrlUtil.getPersistentFileUrl(attachment.entity, null, null, true, false)
        this.value = attachment.name
    }

}
