/*
 * Gives the short XML form of a project custom field: only its prototype name and a resource URL.
 * Without a field, both attributes stay null and JAXB leaves them out.
 */
package jetbrains.youtrack.rest.customfields

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

@XmlRootElement(name = "projectCustomField")
@XmlType(name = "ProjectCustomFieldRef")
@XmlAccessorType(XmlAccessType.FIELD)
open class ProjectCustomFieldRef(field: XdProjectCustomField? = null) {

    @XmlAttribute(name = "name")
    val name = field?.prototype?.name

    @XmlAttribute(name = "url")
    val url = field?.let { OldRestProjectCustomFieldsResource.urlOf(it.project, it.prototype.name) }?.toString()
}
