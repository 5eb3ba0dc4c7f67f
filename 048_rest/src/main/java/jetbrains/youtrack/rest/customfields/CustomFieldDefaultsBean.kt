/*
 * One name/value pair written as a defaultParam element with both as attributes. The nullable
 * defaults give JAXB the no-argument constructor it needs.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "defaultParam")
@XmlType(name = "CustomFieldDefaultsBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldDefaultsBean (
    @XmlAttribute(name = "name") val name: String? = null,
    @XmlAttribute(name = "value") val value: String? = null
) {


}
