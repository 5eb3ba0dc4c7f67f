/*
 * Builds the REST API documentation for agile boards. When it is invoked with a GapDocContainer,
 * it adds four entity descriptions (Agile, AgileStatus, SprintsSettings and Sprint) to the
 * container's entities and one root resource, which pairs Agile with AgileResource, to its
 * resources. Each entity is a new GapEntityDocRef configured inside apply. Its property calls take
 * Kotlin property references, so renaming or removing a documented property on those classes
 * causes a compile error here instead of leaving stale text. The object has no fields of its own,
 * so the container is the only thing a call changes.
 */
package jetbrains.youtrack.agile.restdoc

import jetbrains.youtrack.agile.rest.AgileResource
import jetbrains.youtrack.agile.settings.Agile
import jetbrains.youtrack.agile.settings.AgileStatus
import jetbrains.youtrack.agile.settings.SprintsSettings
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapRootResourceDocRef

/**
 * Because it is an object implementing the function type, it can be passed as a value wherever a
 * (GapDocContainer) -> Unit is expected. The internal modifier keeps it visible only inside this
 * module.
 */
internal object AgileRestDocInit : (GapDocContainer) -> Unit {
    override fun invoke(container: GapDocContainer) {
        // Inside with, the bare names entities and resources resolve against the passed container,
        // so every add call below targets that container.
        with(container) {
            // apply returns the configured GapEntityDocRef itself, and that is the value handed to
            // entities.add. The since marker is set only on this entity, not on the other three.
            entities.add(GapEntityDocRef(Agile::class).apply {
                doc { "Agile board settings." }
                since { "2017.3" }

                property(Agile::name) {
                    doc { "The name of the agile board." }
                }

                property(Agile::owner) {
                    doc { "The owner of the agile board." }
                }

                property(Agile::visibleFor) {
                    doc { "The group of users who can see the board." }
                }

                property(Agile::visibleForProjectBased) {
                    doc { "Whether the board is visible to everyone who has access to its projects." }
                }

                property(Agile::updateableBy) {
                    doc { "The group of users who can update the board settings." }
                }

                property(Agile::updateableByProjectBased) {
                    doc { "Whether the board can be updated by everyone who can update its projects." }
                }

                property(Agile::orphansAtTheTop) {
                    doc { "Whether the orphans swimlane is placed at the top of the board." }
                }

                property(Agile::hideOrphansSwimlane) {
                    doc { "Whether the orphans swimlane is hidden." }
                }

                property(Agile::estimationField) {
                    doc { "The field used for estimation." }
                }

                // Sprints are documented twice: once as a plain property of the board, and again
                // as a nested sub-resource that lists the collection operations and the
                // single-item operations under the board.
                property(Agile::sprints) {
                    doc { "The sprints of the agile board." }
                    subResource {
                        getAll { doc { "Returns the list of sprints of the agile board." } }
                        create { doc { "Creates a new sprint on the agile board." } }
                        // One description string is shared by get, delete and update, so the
                        // sprintId path parameter reads the same in all three. getAll and create
                        // declare no path parameter.
                        val dbid = "Database id of the sprint."
                        get { pathParameter("sprintId", dbid) }
                        delete { pathParameter("sprintId", dbid) }
                        update { pathParameter("sprintId", dbid) }
                    }
                }

                property(Agile::currentSprint) {
                    // Only currentSprint and status are marked readOnly among the board's
                    // properties. The others are left at whatever default the builder applies.
                    readOnly { true }
                    doc { "The current sprint of the agile board." }
                }

                property(Agile::projects) {
                    doc { "The projects shown on the agile board." }
                }

                property(Agile::columnSettings) {
                    doc { "The column settings of the agile board." }
                }

                property(Agile::swimlaneSettings) {
                    doc { "The swimlane settings of the agile board." }
                }

                property(Agile::sprintsSettings) {
                    doc { "The sprint settings of the agile board." }
                }

                property(Agile::status) {
                    readOnly { true }
                    doc { "The status of the agile board." }
                }
            })
            // All four AgileStatus properties are marked readOnly. This matches the status
            // property being read-only on Agile, which refers to this type.
            entities.add(GapEntityDocRef(AgileStatus::class).apply {
                doc { "The status of an agile board." }
                property(AgileStatus::valid) {
                    readOnly { true }
                    doc { "Whether the board settings are valid." }
                }

                property(AgileStatus::hasJobs) {
                    readOnly { true }
                    doc { "Whether there are running background jobs for the board." }
                }

                property(AgileStatus::errors) {
                    readOnly { true }
                    doc { "The errors in the board settings." }
                }

                property(AgileStatus::warnings) {
                    readOnly { true }
                    doc { "The warnings about the board settings." }
                }
            })
            // This describes the type behind Agile::sprintsSettings. None of its properties is
            // marked readOnly.
            entities.add(GapEntityDocRef(SprintsSettings::class).apply {
                doc { "The sprint settings of an agile board." }
                property(SprintsSettings::isExplicit) {
                    doc { "Whether issues are added to sprints explicitly." }
                }

                property(SprintsSettings::cardOnSeveralSprints) {
                    doc { "Whether a card can be on several sprints." }
                }

                property(SprintsSettings::defaultSprint) {
                    doc { "The sprint new issues are added to." }
                }

                property(SprintsSettings::disableSprints) {
                    doc { "Whether sprints are disabled." }
                }

                property(SprintsSettings::explicitQuery) {
                    doc { "The query for issues added to the board." }
                }

                property(SprintsSettings::sprintSyncField) {
                    doc { "The field sprints are synchronized with." }
                }

                property(SprintsSettings::hideSubtasksOfCards) {
                    doc { "Whether subtasks of cards are hidden." }
                }
            })
            // The agile back-reference is the only read-only Sprint property. name, dates, issues
            // and the rest carry no readOnly marker here.
            entities.add(GapEntityDocRef(Sprint::class).apply {
                doc { "A sprint of an agile board." }
                property(Sprint::agile) {
                    readOnly { true }
                    doc { "The agile board the sprint belongs to." }
                }

                property(Sprint::name) {
                    doc { "The name of the sprint." }
                }

                property(Sprint::goal) {
                    doc { "The goal of the sprint." }
                }

                property(Sprint::start) {
                    doc { "The start date of the sprint." }
                }

                property(Sprint::finish) {
                    doc { "The finish date of the sprint." }
                }

                property(Sprint::archived) {
                    doc { "Whether the sprint is archived." }
                }

                property(Sprint::isDefault) {
                    doc { "Whether new issues are added to this sprint." }
                }

                property(Sprint::issues) {
                    doc { "The issues of the sprint." }
                }

                property(Sprint::unresolvedIssuesCount) {
                    doc { "The number of unresolved issues in the sprint." }
                }

                property(Sprint::previousSprint) {
                    doc { "The sprint unresolved issues were moved from." }
                }
            })
            // This registers the top-level board endpoint, pairing the Agile entity with
            // AgileResource. Its path parameter is named id, not sprintId as in the nested sprint
            // resource. One description string is reused for get, update and delete.
            resources.add(GapRootResourceDocRef(Agile::class, AgileResource::class).apply {
                val id = "Database ID of the agile board."
                getAll { doc { "Returns the list of agile boards." } }
                create { doc { "Creates a new agile board." } }
                get { pathParameter("id", id) }
                update { pathParameter("id", id) }
                delete { pathParameter("id", id) }
            })
        }
    }
}
