/*
 * Pairs a role name with the projects it covers, marshalled as userRole with a projects wrapper
 * that holds one projectRef per project.
 */
package jetbrains.youtrack.rest.user.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType

import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.rest.project.beans.ProjectRef

@XmlRootElement(name = "userRole")
@XmlType(name = "UserRole")
@XmlAccessorType(XmlAccessType.FIELD)
class UserRole() {
    constructor(roleName: String, projects: Iterable<XdProject>) : this() {
        name = roleName
        // Projects are ordered by name but referenced by shortName, so project B (short a) and
        // project A (short b) come out as b, then a; an empty iterable gives an empty list.
        projectRef = projects.sortedBy {
            it.name
        }.map { ProjectRef(it.shortName) }
    }

    @XmlAttribute(name = "name")
    lateinit var name: String

    /**
     * Stays null when the no-argument constructor is used.
     */
    @XmlElementWrapper(name = "projects")
    @XmlElement(name = "projectRef")
    var projectRef: List<ProjectRef>? = null
}
