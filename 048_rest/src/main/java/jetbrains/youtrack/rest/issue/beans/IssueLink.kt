/*
 * Describes one link between two issues as attributes of an issueLink element: the link type name,
 * its inward and outward role labels, and the ids of the source and target issues. Both ends are
 * converted from raw entities to XdIssue before their readable id is read.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.links.persistent.Link
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.toXd

@XmlRootElement(name = "issueLink")
@XmlType(name = "IssueLink")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueLink {
    @XmlAttribute(name = "typeInward")
    lateinit var typeInward: String

    @XmlAttribute(name = "typeOutward")
    lateinit var typeOutward: String

    @XmlAttribute(name = "typeName")
    lateinit var typeName: String

    @XmlAttribute(name = "target")
    lateinit var target: String

    @XmlAttribute(name = "source")
    lateinit var source: String

    constructor()

    constructor(link: Link) : this() {
        typeInward = link.linkInwardRole
        typeOutward = link.linkOutwardRole
        typeName = link.linkTypeName
        // Both ends are written as readable issue ids, not as entity ids.
        target = link.linkTarget.toXd<XdIssue>().idReadable
        source = link.linkSource.toXd<XdIssue>().idReadable
    }
}
