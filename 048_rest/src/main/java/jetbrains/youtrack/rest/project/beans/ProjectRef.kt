/*
 * References a project by its short name, together with its admin REST URL.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.rest.project.getProjectUrl

@XmlRootElement(name = "project")
@XmlType(name = "ProjectRef")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectRef() {
    @XmlAttribute(name = "value")
    lateinit var value: String

    @XmlAttribute(name = "url")
    var url: String? = null

    /**
     * Both attributes come from the short name: value holds it, and url is
     * admin/project/<shortName> as built by getProjectUrl.
     */
    constructor(shortName: String) : this() {
        value = shortName
        url = shortName.getProjectUrl().toString()
    }
}
