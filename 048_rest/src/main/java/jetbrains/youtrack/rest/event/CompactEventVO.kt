/*
 * Flattens an event into a short XML element "e" that carries only identifiers and string values:
 * the target's type id and local id, the changed member, old and new values as strings, and the
 * local ids of links added and removed. For issue targets it also records the owning project's
 * local id and the readable issue id. JAXB writes the fields directly, after the inherited event
 * attributes that the base constructor fills in.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd

@Suppress("unused")
@XmlRootElement(name = "e")
@XmlType(name = "CompactEvent")
@XmlAccessorType(XmlAccessType.FIELD)
class CompactEventVO(e: Event? = null) : EventVO(e) {
    @XmlAttribute(name = "spaceId")
    val spaceId: Long?

    @XmlAttribute(name = "member")
    val member: String?

    @XmlAttribute(name = "issueId")
    val issueId: String?

    @XmlAttribute(name = "typeId")
    val typeId: Int

    @XmlAttribute(name = "localId")
    val localId: Long

    @XmlElement(name = "oldVal")
    val oldVal: String?

    @XmlElement(name = "newVal")
    val newVal: String?

    @XmlElement(name = "added")
    val added: List<Long>

    @XmlElement(name = "removed")
    val removed: List<Long>

    init {
        // only issue targets belong to a project
        this.spaceId = (e!!.target.type.let { if (it == XdIssue.entityType) it else null }
                ?.let { e.target.toXd<XdIssue>().project.entityId.localId })

        member = e.memberName
        issueId = (e.target.toXd<XdEntity>() as? XdIssue)?.idReadable
        typeId = e.target.id.typeId
        localId = e.target.id.localId
        oldVal = e.oldPropertyValue?.toString()
        newVal = e.newPropertyValue?.toString()
        // Each link keeps only its local id, not its type id.
        added = e.addedLinks.map { it.id.localId }
        removed = e.removedLinks.map { it.id.localId }
    }
}
