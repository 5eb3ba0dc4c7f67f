package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.youtrack.agile.persistence.builder.AgileAccessSettings
import jetbrains.youtrack.agile.persistence.builder.AgileBoardBuilder
import jetbrains.youtrack.agile.persistence.builder.BuilderColumn
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

/** Copies a board under a free name, owned by the current user: its settings, columns and sprints with their issues. */
@Component
class AgileCloner {
    fun clone(agile: XdAgile): XdAgile {
        // The name is tried against every board until no board holds it.
        val name = UniqueNameUtil.generateUniqueName(agile.name) { XdAgile.query(XdAgile::name eq it).isEmpty }
        var builder = AgileBoardBuilder().withName(name)
                .withProjects(agile.projects.toList())
                .withCreator(xdLoggedInUser)
                .withSprintOptions(agile.isExplicit, agile.disableSprints)
                .withColumnsPrototype(agile.statePrototype)
                .withColumns(agile.sortedColumns.asSequence().map { column ->
                    BuilderColumn(column.fieldValues.asSequence().map { it.name }.toList(), column.wipLimit?.min, column.wipLimit?.max)
                }.toList())
                .withEstimationPrototype(agile.timePrototype)
                .withBacklog(agile.backlog)
                .withVisibleFor(AgileAccessSettings(agile.visibleFor, agile.visibleForProjectBased))
                .withUpdatableBy(AgileAccessSettings(agile.updateableBy, agile.updateableByProjectBased))
                .withCardOnSeveralSprints(agile.cardOnSeveralSprints)
                .withOrphansAtTheTop(agile.orphansAtTheTop)
                .withHideOrphansSwimlanes(agile.hideOrphansSwimlane)
                .withHideSubtasksOfCards(agile.hideSubtasksOfCards)
                .withFlatBacklog(agile.flatBacklog)
        // These two are set only when the board has them; each with call returns the builder to
        // keep.
        agile.explicitQuery?.let { builder = builder.withExplicitQuery(it) }
        agile.sprintSyncField?.let { builder = builder.withSprintField(it) }
        val copy = builder.build()
        // the copy's sprints: those of the board, with their issues when the board holds them by hand
        val sprints = agile.sprints.asSequence().toList()
        sprints.forEach { sprint ->
            val target = copy.findSprint(sprint.name) ?: copy.newSprint(sprint.name)
            target.goal = sprint.goal
            target.setInterval(sprint.start, sprint.finish)
            target.archived = sprint.archived
            // Only a board that holds its issues by hand has them copied; others keep theirs by
            // query or field.
            if (agile.isExplicit) sprint.issues.asSequence().forEach { target.issues.add(it) }
        }
        // With no sprints on the board, the copy keeps whatever sprints the builder made.
        if (sprints.isNotEmpty()) {
            val names = sprints.map { it.name }
            // a sprint of the copy's field that the board lacks already holds the issues of its value: they leave it first
            copy.sprints.asSequence().filter { it.name !in names }.toList().forEach { it.issues.clear(); it.delete() }
        }
        // Matched by name, since the copy has sprints of its own; null when no sprint of that name
        // is there.
        agile.defaultSprint?.let { copy.defaultSprint = copy.findSprint(it.name) }
        return copy
    }
}
