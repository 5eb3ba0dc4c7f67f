/*
 * Marshals a property change event as old and new text values; the event must be non-null, since
 * each field dereferences it with !!.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.rest.RestUtil
import jetbrains.youtrack.api.events.Event

/** A property's value before and after the change, as text. */
@XmlRootElement(name = "property")
@XmlType(name = "PropertyChange")
@XmlAccessorType(XmlAccessType.FIELD)
class PropertyChangeVO(event: Event? = null) : ChangeVO(event) {
    /**
     * Characters that XML cannot carry are stripped after toString; a null value stays null, and
     * its element is left out.
     */
    @XmlElement(name = "oldValue")
    val oldValue: String? = event!!.oldPropertyValue?.let { RestUtil.removeInvalidXmlChars(it.toString()) }

    @XmlElement(name = "newValue")
    val newValue: String? = event!!.newPropertyValue?.let { RestUtil.removeInvalidXmlChars(it.toString()) }
}
