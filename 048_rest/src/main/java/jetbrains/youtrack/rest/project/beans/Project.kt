/*
 * Copies a project into an XML bean at construction, so writing it needs no further store reads;
 * the no-argument constructor is for the binder.
 */
package jetbrains.youtrack.rest.project.beans

import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlElementWrapper
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence

/** A project with its lead and the names of its fields, for XML. */
@XmlRootElement(name = "project")
@XmlType(name = "Project")
@XmlAccessorType(XmlAccessType.FIELD)
class Project() {
    @XmlAttribute(name = "name")
    var name: String? = null

    @XmlAttribute(name = "shortName")
    var shortName: String? = null

    @XmlAttribute(name = "description")
    var description: String? = null

    @XmlAttribute(name = "lead")
    var lead: String? = null

    @XmlAttribute(name = "archived")
    var archived: Boolean = false

    /**
     * Wrapped in one customFields element, with one sub element per field.
     */
    @XmlElementWrapper(name = "customFields")
    @XmlElement(name = "sub")
    var customFields: List<Sub> = emptyList()

    constructor(project: XdProject) : this() {
        name = project.name
        shortName = project.shortName
        description = project.description
        // Null when the project has no leader, which leaves the lead attribute out.
        lead = project.leader?.login
        archived = project.archived
        // One Sub per project field, named after the field's prototype, in the order the query
        // returns them.
        customFields = project.fields.asSequence().map { Sub(it.prototype.name) }.toList()
    }
}
