/*
 * Describes a user as a "user" element carrying the login, the full name and the Ring identifier,
 * all filled from an XdUser by the secondary constructor.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.persistent.XdUser

@XmlRootElement(name = "user")
@XmlType(name = "SystemUserBean")
@XmlAccessorType(XmlAccessType.FIELD)
class SystemUserBean() {
    @XmlAttribute(name = "login")
    lateinit var login: String

    @XmlAttribute(name = "fullName")
    var fullName: String? = null

    @XmlAttribute(name = "ringId")
    var ringId: String? = null

    constructor(user: XdUser) : this() {
        this.login = user.login
        this.fullName = user.fullName
        // The Ring id is not read off XdUser. It is looked up in ringDataStore using the user's
        // underlying entity, and the field holds whatever that lookup returns.
        this.ringId = ringDataStore.getUserRingId(user.entity)
    }
}
