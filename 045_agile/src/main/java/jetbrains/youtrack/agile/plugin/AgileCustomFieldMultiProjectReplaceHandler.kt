/*
 * Retargets agile boards from one custom field prototype to another when the field is replaced
 * across projects. Only boards whose projects all lie in the given set are changed, and every
 * board setting equal to the old prototype is set to the new one.
 */
package jetbrains.youtrack.agile.plugin

import jetbrains.charisma.customfields.common.CustomFieldMultiProjectReplaceHandler
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.color.XdFieldBasedColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.XdAttributeBasedSwimlaneSettings
import jetbrains.youtrack.agile.persistence.swimlane.XdIssueBasedSwimlaneSettings
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class AgileCustomFieldMultiProjectReplaceHandler : CustomFieldMultiProjectReplaceHandler {

    override fun handleReplace (from: XdCustomFieldPrototype, to: XdCustomFieldPrototype, projects: Iterable<XdProject>) {
        // With projects {A, B}, a board on {A} qualifies and one on {A, C} does not; a board with
        // no projects also passes containsAll.
        val xdProjects = projects.toSet()
        // only boards whose projects are all among the affected ones
        val agiles = XdAgile.all().asSequence().filter { xdProjects.containsAll(it.projects.toList()) }
        agiles.filter { it.statePrototype == from }.forEach { it.statePrototype = to }
        agiles.filter { it.timePrototype == from }.forEach { it.timePrototype = to }
        // filterIsInstance drops other coding kinds and nulls, so only field-based coding is
        // touched.
        agiles.map { it.colorCoding }.filterIsInstance<XdFieldBasedColorCoding>().filter { it.prototype == from }.forEach { it.prototype = to }
        agiles.map { it.swimlaneSettings }.filterIsInstance<XdAttributeBasedSwimlaneSettings>().filter { it.field == from }.forEach { it.field = to }
        agiles.map { it.swimlaneSettings }.filterIsInstance<XdIssueBasedSwimlaneSettings>().filter { it.field == from }.forEach { it.field = to }
        agiles.filter { it.sprintSyncField == from }.forEach { it.sprintSyncField = to }
        // Boards without card settings are skipped, and each card field entry is compared on its
        // own.
        agiles.map { it.cardSettings }.filterNotNull().map { it.fields.toList() }.flatten().forEach {
            if (it.field == from) it.field = to
        }
    }

}
