/*
 * Describes one user as the XML element user, carrying only attributes; the secondary constructor
 * copies the profile fields, looks up the ring id and builds a REST link to the user's groups.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.persistent.XdUser

import webr.framework.url.UrlUtil

@XmlRootElement(name = "user")
@XmlType(name = "UserBean")
@XmlAccessorType(XmlAccessType.FIELD)
class UserBean() {
    /**
     * JAXB builds instances through the no-argument constructor, which leaves login and groupsUrl
     * unset; this constructor fills every attribute, so beans made here can be marshalled at once.
     */
    constructor(user: XdUser) : this() {
        login = user.login
        fullName = user.fullName
        email = user.email
        jabber = user.jabberAccountName
        ringId = ringDataStore.getUserRingId(user.entity)
        // Appends the login and "group" to the REST path admin/user; for login x the link ends in
        // admin/user/x/group.
        groupsUrl = UrlUtil.getRestPathUri("admin", "user")
                .addPathElements(user.login, "group").toString()

    }

    @XmlAttribute(name = "login")
    lateinit var login: String

    @XmlAttribute(name = "fullName")
    var fullName: String? = null;

    @XmlAttribute(name = "email")
    var email: String? = null

    @XmlAttribute(name = "jabber")
    var jabber: String? = null

    @XmlAttribute(name = "ringId")
    var ringId: String? = null

    @XmlAttribute(name = "groupsUrl")
    lateinit var groupsUrl: String
}
