/*
 * Base XML "event" element holding the event's id, timestamp, coarse type and author. Subclasses
 * add compact or detailed content, and XmlSeeAlso registers them with JAXB. The event must be
 * non-null.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.ring.ringDataStore
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.persistent.XdEventType

import kotlinx.dnq.toXd

@Suppress("unused")
@XmlRootElement(name = "event")
@XmlType(name = "Event")
@XmlSeeAlso(
    value = [DetailedEventVO::class, CompactEventVO::class])
@XmlAccessorType(XmlAccessType.FIELD)
open class EventVO(e: Event? = null) {
    @XmlAttribute(name = "id")
    val id: Long? = e!!.id

    @XmlAttribute(name = "timestamp")
    val timestamp: Long? = e!!.timestamp

    // link and property modifications are both reported as MODIFY
    @XmlAttribute(name = "type")
    val type: String? = e!!.type.let {
        val typ: XdEventType = it.toXd()
        // For example, MODIFY_PROPERTY is written as MODIFY, while ADD keeps its own name.
        if (typ == XdEventType.MODIFY_LINK || typ == XdEventType.MODIFY_PROPERTY) {
            XdEventType.MODIFY.name
        } else {
            typ.name
        }
    }

    @XmlAttribute(name = "authorId")
    val authorId: String = ringDataStore.getUserRingId(e!!.author) ?: e.author.toIdString()
}
