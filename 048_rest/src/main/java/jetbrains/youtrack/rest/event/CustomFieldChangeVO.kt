/*
 * Describes a custom field change as lists of removed and added values plus the prototype's name
 * and its type's name. These sit on top of the change data that ChangeVO takes from the event.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdAbstractCustomFieldPrototype
import jetbrains.youtrack.api.events.Event

@Suppress("unused")
@XmlRootElement(name = "customField")
@XmlType(name = "CustomFieldChange")
@XmlAccessorType(XmlAccessType.FIELD)
class CustomFieldChangeVO(removedValues: List<*>? = null,
                          addedValues: List<*>? = null,
                          prototype: XdAbstractCustomFieldPrototype? = null,
                          event: Event? = null) : ChangeVO(event) {
    @XmlElement(name = "removed")
    val removed: List<*> = removedValues!!

    @XmlElement(name = "added")
    val added: List<*> = addedValues!!

    @XmlAttribute(name = "prototype")
    val prototype: String = prototype!!.name

    @XmlAttribute(name = "type")
    val type: String = prototype!!.type.name
}
