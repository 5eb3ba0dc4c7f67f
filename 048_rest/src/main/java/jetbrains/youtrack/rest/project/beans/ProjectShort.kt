/*
 * Serializes a project as a JAXB `project` root element whose name and short name become XML
 * attributes, left null when built with the no-argument constructor.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdProject

@XmlRootElement(name = "project")
@XmlType(name = "ProjectShort")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectShort() {
    @XmlAttribute
    var name: String? = null

    @XmlAttribute
    var shortName: String? = null

    /**
     * Copies both values once, so later changes to the project do not reach this bean.
     */
    constructor(project: XdProject) : this() {
        name = project.name
        shortName = project.shortName
    }
}
