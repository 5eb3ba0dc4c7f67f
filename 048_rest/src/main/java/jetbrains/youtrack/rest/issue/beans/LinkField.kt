/*
 * Serializes an issue's links as an XML field named "links" with one value child per link. The
 * issue constructor fetches the accessible non-draft links and maps each one to a LinkFieldValue.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.links.persistent.IssueLinkPrototypeUtil
import jetbrains.youtrack.persistent.XdIssue

@XmlRootElement(name = "field")
@XmlType(name = "LinkField")
@XmlAccessorType(XmlAccessType.FIELD)
class LinkField : IssueField {

    @field:XmlElement(name = "value")
    lateinit var value: List<LinkFieldValue>

    /**
     * Both constructors end up with the field name "links", because the issue constructor
     * delegates here first.
     */
    constructor() : super("links")


    constructor(issue: XdIssue)
            : this() {
        val links = IssueLinkPrototypeUtil.getAccessibleNonDraftLinks(issue.entity)
        // An issue with no links gives an empty list.
        value = links.map { link -> LinkFieldValue(link) }
    }
}
