/*
 * The same customFieldType element as the type bean, plus a url attribute that
 * OldRestCustomTypesResource builds from the name. A null type fails at the !! on name before the
 * url is computed.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.plugins.CustomFieldType

@XmlRootElement(name = "customFieldType")
@XmlType(name = "CustomFieldTypeRef")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomFieldTypeRef (
    type: CustomFieldType<*, *>? = null
) {

    @XmlAttribute(name = "name")
    val name: String = type!!.name

    @XmlAttribute(name = "url")
    val url: String = OldRestCustomTypesResource.urlOf(name).toString()
}
