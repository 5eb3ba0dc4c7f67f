/*
 * Represents a changed field as the name passed to CompatibleFieldVO, plus lists of removed and
 * added string values.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "field")
@XmlType(name = "ChangeField")
class ChangeFieldVO(name: String? = null, removedValues: List<String>? = null, addedValues: List<String>? = null) : CompatibleFieldVO(name) {
    /**
     * JAXB writes each string in the list as its own repeated element.
     */
    @XmlElement(name = "oldValue")
    val oldValue: List<String> = removedValues!!
    @XmlElement(name = "newValue")
    val newValue: List<String> = addedValues!!
}
