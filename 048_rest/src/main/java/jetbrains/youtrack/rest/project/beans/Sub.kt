/*
 * Wraps one string as the `value` attribute of a JAXB `sub` root element.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "sub")
@XmlType(name = "Sub")
@XmlAccessorType(XmlAccessType.FIELD)
class Sub() {
    /**
     * Reading this before the String constructor or unmarshalling sets it throws
     * UninitializedPropertyAccessException.
     */
    @XmlAttribute
    lateinit var value: String

    constructor(value: String) : this() {
        this.value = value
    }
}
