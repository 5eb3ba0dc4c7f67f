/*
 * Pairs a project with a FieldStyle. The backing fields _project and _color are hidden from JSON
 * and exposed only as read-only delegated properties.
 */
package jetbrains.youtrack.agile.settings

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.api.rest.RestPublic
import jetbrains.youtrack.gaprest.db.util.find

@RestPublic
open class ProjectColor(
        @get:JsonIgnore var _project: Project? = null,
        @get:JsonIgnore var _color: FieldStyle = FieldStyle()) : DelegateProvider<ProjectColor>() {
    open val project: Project? by readOnlyDelegate { _project }
    open val color: FieldStyle? by readOnlyDelegate { _color }
    /**
     * Taken from the project, so it throws when _project is null.
     */
    override val id: String
        get() = _project!!.id

    fun find(): ProjectColor {
        // Returns a new pair with the project passed through find and the same color.
        return ProjectColor(project!!.find(), color!!)
    }
}
