/*
 * Colors a board's cards by project, keeping one FieldStyle for each project. On update, a newly
 * created coding whose input gives no projectColors is first filled from the default palette. The
 * incoming colors are then applied, each resolved through find.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.persistence.customfields.FieldStyle
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.applyCollection
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.agile.persistence.color.XdProjectBasedColorCoding
import jetbrains.youtrack.api.rest.RestPublic

import kotlinx.dnq.toXd

@RestPublic
open class ProjectBasedColorCoding : ColorCoding() {

    override val xdEntity: XdProjectBasedColorCoding
        get() = entity.toXd()

    companion object {
        // Order matters: entry i goes to the board's project i.
        val DEFAULT_PROJECT_COLORS: Array<Int> = arrayOf(10, 20, 4, 11, 28, 13, 12, 2, 27, 9)
    }

    open var projectColors: MutableCollection<ProjectColor> by delegate<MutableCollection<ProjectColor>> { ProjectColorCollection(this) }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // Defaults apply only on creation, so an existing coding keeps its colors.
        if(xdEntity.isNew && !that.provides(ProjectBasedColorCoding::projectColors)) {
            applyDefaultProjectColors()
        }
        applyCollection(that, ProjectBasedColorCoding::projectColors) { it: ProjectBasedColorCoding -> it.projectColors.map { it.find() } }
    }

    // Pairs the default palette with the board's projects in order.
    fun applyDefaultProjectColors() {
        // zip stops at the shorter list, so three projects get 10, 20 and 4, and projects past the
        // tenth get no color. The !! throws when no agile is set.
        for ((id, project) in DEFAULT_PROJECT_COLORS.zip(agile!!.projects)) {
            projectColors.add(ProjectColor(project,FieldStyle(id)))
        }
    }
}
