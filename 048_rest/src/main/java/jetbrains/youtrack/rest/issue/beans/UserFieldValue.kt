/*
 * Renders one user as a value element whose text is the user's login and whose fullName attribute
 * holds the user's full name.
 */
package jetbrains.youtrack.rest.issue.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

import jetbrains.youtrack.persistent.XdUser

@XmlRootElement(name = "value")
@XmlType(name = "UserFieldValue")
@XmlAccessorType(XmlAccessType.FIELD)
class UserFieldValue {

    @field:XmlAttribute(name = "fullName")
    lateinit var fullName: String

    @field:XmlValue
    lateinit var value: String

    constructor()

    constructor(user: XdUser) : this() {
        fullName = user.fullName
        // The element text is the login, not the full name, so a consumer that reads only the text
        // gets the login.
        this.value = user.login
    }

}
