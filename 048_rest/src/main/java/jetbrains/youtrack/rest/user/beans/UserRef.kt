/*
 * A short reference to a user, marshalled under the same user root element as UserBean but holding
 * only the login, the ring id and a link to the user's REST resource.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.rest.user.getUserUrl

@XmlRootElement(name = "user")
@XmlType(name = "UserRef")
@XmlAccessorType(XmlAccessType.FIELD)
class UserRef() {
    /**
     * The ring id is fetched through the user's entity, while the url comes from the login alone
     * through getUserUrl.
     */
    constructor(user: XdUser) : this() {
        login = user.login
        ringId = ringDataStore.getUserRingId(user.entity)
        url = getUserUrl(user.login).toString()
    }

    @XmlAttribute(name = "login")
    lateinit var login: String

    @XmlAttribute(name = "ringId")
    var ringId: String? = null

    @XmlAttribute(name = "url")
    lateinit var url: String
}
