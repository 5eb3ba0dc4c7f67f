/*
 * Maps a project to the admin resource's XML attributes; the binder uses the empty constructor
 * when it reads a request.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.youtrack.persistent.XdProject

/** A project as the admin resource reads and writes it. */
@XmlRootElement(name = "project")
@XmlType(name = "ProjectBean")
@XmlAccessorType(XmlAccessType.FIELD)
class ProjectBean() {
    /**
     * Declared lateinit, so reading it before the binder or the constructor sets it throws.
     */
    @XmlAttribute(name = "id")
    lateinit var id: String

    @XmlAttribute(name = "name")
    lateinit var name: String

    @XmlAttribute(name = "lead")
    lateinit var lead: String

    @XmlAttribute(name = "description")
    var description: String? = null

    /** The number of the next issue. */
    @XmlAttribute(name = "startingNumber")
    var startingNumber: Long? = null

    constructor(project: XdProject) : this() {
        id = project.shortName
        name = project.name
        // Without a leader, lead is set to an empty string, since the field cannot hold null.
        lead = project.leader?.login ?: ""
        description = project.description
        // For example, a last issue number of 41 gives 42.
        startingNumber = project.lastIssueNumber + 1
    }
}
