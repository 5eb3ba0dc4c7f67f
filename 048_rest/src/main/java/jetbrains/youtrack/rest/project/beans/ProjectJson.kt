package jetbrains.youtrack.rest.project.beans

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence

/** A project with its lead and the names of its fields, for JSON: the field names as a plain list. */
class ProjectJson() {
    var name: String? = null
    var shortName: String? = null
    var description: String? = null
    var lead: String? = null
    var archived: Boolean = false
    var customFields: List<String> = emptyList()

    constructor(project: XdProject) : this() {
        name = project.name
        shortName = project.shortName
        description = project.description
        // Null when the project has no leader.
        lead = project.leader?.login
        archived = project.archived
        // A plain list of names, unlike the XML Project, which wraps each name in a Sub.
        customFields = project.fields.asSequence().map { it.prototype.name }.toList()
    }
}
