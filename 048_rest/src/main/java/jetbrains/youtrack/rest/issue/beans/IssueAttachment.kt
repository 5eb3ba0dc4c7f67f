/*
 * Maps one stored issue attachment onto the attributes of a fileUrl element: id, persistent file
 * URL, name, author login, visibility group and creation time. JAXB uses the no-arg constructor,
 * and the second constructor fills every field from the persistent attachment.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.persistence.security.UserGroupImpl
import jetbrains.youtrack.persistent.XdIssueAttachment

import kotlinx.dnq.query.firstOrNull

import webr.framework.url.UrlUtil

@XmlRootElement(name = "fileUrl")
@XmlType(name = "IssueAttachment")
@XmlAccessorType(XmlAccessType.FIELD)
class IssueAttachment {
    @XmlAttribute(name = "id")
    lateinit var id: String

    @XmlAttribute(name = "url")
    lateinit var url: String

    @XmlAttribute(name = "name")
    lateinit var name: String

    /**
     * Null when the attachment has no author, and JAXB then leaves the attribute out.
     */
    @XmlAttribute(name = "authorLogin")
    var authorLogin: String? = null

    @XmlAttribute(name = "group")
    var group: String? = null

    @XmlAttribute(name = "created")
    var created: Long = 0

    constructor()

    constructor(it: XdIssueAttachment) : this() {
        id = it.entityId.toString()
        url = UrlUtil.getPersistentFileUrl(it.entity, null, null, false, false)
        name = it.name
        authorLogin = it.author?.login
        // Only the first permitted group is reported, and an attachment with no group gets the
        // localized all-users group name instead.
        group = it.permittedGroup.firstOrNull()?.name
                ?: UserGroupImpl.getAllUsersGroupNameInLocale()
        created = it.created
    }
}
