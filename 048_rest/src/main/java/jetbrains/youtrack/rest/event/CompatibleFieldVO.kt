/*
 * Base XML element "field" that names a changed field; XmlSeeAlso lets JAXB bind the listed
 * subclasses wherever a field is typed as this class.
 */
package jetbrains.youtrack.rest.event

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlSeeAlso
import javax.xml.bind.annotation.XmlType

@XmlRootElement(name = "field")
@XmlType(name = "CompatibleField")
@XmlSeeAlso(
    value = [AttachmentChangeFieldVO::class, ChangeFieldVO::class, LinkChangeFieldVO::class, SprintChangeFieldVO::class, SingleCompatibleFieldVO::class])
open class CompatibleFieldVO(fieldName: String? = null) {
    @XmlAttribute(name = "name")
    val name: String? = fieldName!!
}
