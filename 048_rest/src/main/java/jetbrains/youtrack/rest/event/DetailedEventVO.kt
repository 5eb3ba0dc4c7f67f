/*
 * Adds to the basic event attributes a "change" element built by the shared event marshaller;
 * IssueEventVO is registered with JAXB as a subclass.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.api.events.Event

@XmlRootElement(name = "event")
@XmlType(name = "DetailedEvent")
@XmlSeeAlso(
    value = [IssueEventVO::class])
@XmlAccessorType(XmlAccessType.FIELD)
open class DetailedEventVO(e: Event? = null) : EventVO(e) {
    @XmlElement(name = "change")
    private val change: ChangeVO? = eventMarshaller.marshall(e!!)
}
