/*
 * Builds a lightweight reference to a user group for REST output. It carries the group's name, a
 * URL derived from that name, the group's Ring identifier and its entity id. It shares the
 * userGroup root element name with UserGroupBean but is registered as a distinct XML type.
 */
package jetbrains.youtrack.rest.group

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.getRingDataStore
import jetbrains.youtrack.persistent.XdUserGroup

@XmlRootElement(name = "userGroup")
@XmlType(name = "UserGroupRef")
@XmlAccessorType(XmlAccessType.FIELD)
class UserGroupRef() {

    @XmlAttribute(name = "name")
    lateinit var name: String

    @XmlAttribute(name = "url")
    lateinit var url: String

    @XmlAttribute(name = "ringId")
    var ringId: String? = null

    @XmlElement(name = "entityId")
    lateinit var entityId: String

    /**
     * The url comes from the group name rather than the entity. entityId is written as a child
     * element, while the other three fields are attributes.
     */
    constructor(group: XdUserGroup) : this() {
        name = group.name
        url = getUserGroupUrl(group.name).toString()
        ringId = getRingDataStore().getGroupRingId(group.entity)
        entityId = group.entityId.toString()
    }
}
