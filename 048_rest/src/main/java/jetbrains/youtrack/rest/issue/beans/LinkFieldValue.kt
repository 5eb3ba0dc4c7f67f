/*
 * Holds one issue link as a value element, with the link type and role as attributes and the
 * target issue's readable ID as the element text.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.charisma.links.persistent.Link
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

@XmlRootElement(name = "value")
@XmlType(name = "LinkFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class LinkFieldValue {

    @field:XmlAttribute(name = "type")
    lateinit var type: String

    @field:XmlAttribute(name = "role")
    lateinit var role: String

    @field:XmlValue
    lateinit var value: String

    /**
     * JAXB uses this constructor; the lateinit fields stay unset until assigned, and reading one
     * before then throws.
     */
    constructor()

    constructor(link: Link) : this() {
        type = link.linkTypeName
        role = link.role
        // The link's target entity is wrapped as an XdIssue so its readable ID can be read.
        value = (link.to.toXd<XdIssue>()).idReadable
    }
}
