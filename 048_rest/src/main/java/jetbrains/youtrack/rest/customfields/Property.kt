/*
 * Holds a name/value pair written as an XML property element, for example a custom field
 * parameter.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "property")
@XmlType(name = "Property")
@XmlAccessorType(XmlAccessType.FIELD)
class Property {

    /**
     * JAXB needs this no-argument constructor to create instances during unmarshalling.
     */
    constructor() {}

    constructor(propertyName: String, propertyValue: Any?) : this() {
        name = propertyName
        // Any value is stored as its toString text, and null stays null.
        value = propertyValue?.toString()
    }

    @XmlAttribute(name = "name")
    var name: String? = null

    @XmlAttribute(name = "value")
    var value: String? = null
}
