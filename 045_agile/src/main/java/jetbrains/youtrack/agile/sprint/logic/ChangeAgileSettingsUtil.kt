package jetbrains.youtrack.agile.sprint.logic

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.findProjectField
import jetbrains.youtrack.agile.persistence.XdAgile
import kotlinx.dnq.query.asSequence

/** Keeps a board's sprints in step with its settings. */
object ChangeAgileSettingsUtil {
    /** Gives a board whose sprints follow a field a sprint for each value of the field in its projects that has none, and each sprint the issues with its value. */
    fun createMissingSprints(agile: XdAgile) {
        // A board whose sprints don't follow a field is left as it is.
        val field = agile.sprintSyncField ?: return
        // Bundles shared by several projects are read once. Names are made distinct because
        // sprints are found by name, so equal names in different bundles make one sprint.
        agile.projects.asSequence()
                .mapNotNull { (it.findProjectField(field) as? XdBundleProjectCustomField)?.bundle }.distinct()
                .flatMap { it.sortedValues.asSequence() }.map { it.name }.distinct().toList()
                .filter { agile.findSprint(it) == null }
                .forEach { agile.newSprint(it) }
        // This runs after the new sprints are made, so they get their issues too. Every sprint of
        // the board is refilled, not only the new ones.
        agile.sprints.asSequence().forEach { sprint -> agile.sprintLogic.getIssues(sprint).asSequence().forEach { sprint.issues.add(it) } }
    }
}
