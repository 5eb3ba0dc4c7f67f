/*
 * Serializes a custom field type as a customFieldType element holding only its name attribute. The
 * parameter defaults to null, but the !! makes a null type throw at construction.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.plugins.CustomFieldType

@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeBean")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldTypeBean (type: CustomFieldType<*, *>? = null) {

    @XmlAttribute(name = "name")
    val name: String = type!!.name

}
