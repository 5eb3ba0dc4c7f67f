/*
 * Turns a persistent user group into a JAXB-mapped bean. Its name, auto-join flag and description
 * are written as attributes of a userGroup element.
 */
package jetbrains.youtrack.rest.group

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdUserGroup

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupBean")
@XmlAccessorType(XmlAccessType.FIELD)
class UserGroupBean() {

    @XmlAttribute(name = "name")
    lateinit var name: String

    @XmlAttribute(name = "autoJoin")
    var autoJoin: Boolean = false

    @XmlAttribute(name = "description")
    var description: String? = null

    /**
     * Copies the group's fields once, with autoJoin taken from addNewUser. The no-argument
     * constructor leaves name unset until set.
     */
    constructor(group: XdUserGroup) : this() {
        name = group.name
        autoJoin = group.addNewUser
        description = group.description
    }
}
