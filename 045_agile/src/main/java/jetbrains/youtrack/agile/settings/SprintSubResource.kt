/*
 * Serves a board's sprints as a REST child collection built on the generic entity sequence
 * resource, with each sprint exposed through a SprintElementResource. Creating a sprint first
 * persists it through the base class. When the board syncs sprints with a field, creation can then
 * add the sprint's name as a bundle value. When a previous sprint is given, its unresolved issues
 * are moved into the new sprint. Deletion goes to the sprint's removeSprint instead of the generic
 * delete.
 */
package jetbrains.youtrack.agile.settings

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.agile.rest.sprintIssuesService
import jetbrains.youtrack.agile.sprint.Sprint
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.find
import jetbrains.youtrack.gaprest.exception.LocalizedForbiddenException
import kotlin.reflect.KMutableProperty1
import kotlinx.dnq.query.isNotEmpty

class SprintSubResource(
    @Suppress("UNUSED_PARAMETER") outer: SprintsResource,
    @Suppress("UNUSED_PARAMETER") meta: MetaData<*, *>,
    @Suppress("UNUSED_PARAMETER") parent: Agile,
    @Suppress("UNUSED_PARAMETER") property: KMutableProperty1<*, *>,
    databaseEntity: DatabaseEntity,
    superProperty: KMutableProperty1<*, *>?,
    superMeta: MetaData<*, *>?,
    entityClass: Class<*>
) : XodusChildEntitySequenceResource<Agile, Sprint>(databaseEntity, superProperty, superMeta, entityClass) {

    override fun getElementResource(element: Sprint): Any {
        return SprintElementResource(this, element, element, this, meta)
    }

    override fun doCreate(entity: Sprint): Sprint {
        // The sprint is persisted first, so the bundle updates and the issue move below work on
        // the created entity.
        val createdSprint = super.doCreate(entity)

        // Runs only when the board's sprint settings name a sync field.
        parent.sprintsSettings.xdEntity.sprintSyncField?.let {
            val sprintName = createdSprint.name!!
            // Bundle values are added only when both lookups for the sprint's name come back
            // empty.
            if (!createdSprint.getFieldsForName(sprintName).isNotEmpty && createdSprint.getProjectFieldsWithNullValueForName(sprintName).none()) {
                val editableBundles = createdSprint.getEditableBundles(it)
                // This error is raised after super.doCreate has already run.
                if (!editableBundles.any()) throw LocalizedForbiddenException("AgileSprintResource.cant_create_sprint")
                editableBundles.forEach {
                    // Bundles that already hold the name are skipped, so no duplicate value is
                    // added.
                    if (it.findValue(sprintName) == null) {
                        (it.addValue(sprintName) as? XdProjectVersion)?.apply {
                            // For version values, the sprint's finish becomes the release date.
                            releaseDate = createdSprint.finish
                        }
                    }
                }
            }
        }

        // Runs only when the request supplied previousSprint; that entity is looked up and wrapped
        // as a Sprint before its unresolved issues move.
        if (entity.provides(Sprint::previousSprint)) {
            val sourceSprint = XodusDatabase.wrap(Sprint::class.java, entity.previousSprint!!.find().entity)
            sprintIssuesService.moveUnresolvedIssues(sourceSprint, createdSprint)
        }

        return createdSprint
    }

    override fun doDelete(entity: Sprint) {
        entity.removeSprint()
    }
}
