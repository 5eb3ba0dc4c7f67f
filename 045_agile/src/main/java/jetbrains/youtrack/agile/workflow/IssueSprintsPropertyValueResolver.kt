/*
 * Exposes an issue's sprints to workflow scripts as the "sprints" property, bound to one project.
 * Reads come from the issue boards provider, filtered by read access. Added and removed sprints
 * come from the explicit "_sprints" link changes plus changes to each sync field that the agile
 * cache lists for the project. For these fields, a value name, or the field's empty text, is
 * matched against sprint names on every agile synced through that field. The old value is derived
 * from those sets. Writes go through each sprint's add or remove operation after a per-board
 * permission check.
 */
package jetbrains.youtrack.agile.workflow

import jetbrains.charisma.customfields.persistence.findProjectField

import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.exodus.database.TransientEntity
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.internationalization.runtime.LocalizationObject
import jetbrains.mps.webr.runtime.templateComponent.LocalizedLogicException
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.addIssue
import jetbrains.youtrack.agile.persistence.removeIssue
import jetbrains.youtrack.agile.persistence.sprints
import jetbrains.youtrack.agile.plugin.issueBoardsProvider
import jetbrains.youtrack.agile.settings.agileCache
import jetbrains.youtrack.api.workflow.wrappers.IterableWrapperFactory
import jetbrains.youtrack.api.workflow.wrappers.PropertyValueResolver
import jetbrains.youtrack.api.workflow.wrappers.WorkflowSequence
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.scripts.wrappers.EntityValueResolver
import jetbrains.youtrack.scripts.wrappers.EnumReferenceResolver
import jetbrains.youtrack.scripts.wrappers.MutableIterableWrapper
import kotlinx.dnq.query.and
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

/**
 * The superclass is given SprintResolver, so string references to sprints in scripts are resolved
 * through it.
 */
internal class IssueSprintsPropertyValueResolver(
    iterableWrapperFactory: IterableWrapperFactory?,
    val xdProject: XdProject
) : EntityValueResolver(
    iterableWrapperFactory, xdProject.entity, XdSprint.entityType, true, SprintResolver(xdProject)
), PropertyValueResolver {

    override fun getPropertyName() = SPRINTS

    /**
     * The wrapper is given this resolver so that edits made through it come back to set as added
     * and removed sprints.
     */
    override fun get(entity: Entity): Any {
        return iterableWrapperFactory.getMutableIterableWrapper(
            entity,
            this as PropertyValueResolver,
            getIssueSprints(entity))
    }

    private fun getIssueSprints(issue: Entity): Iterable<Entity> =
        issueBoardsProvider.getIssueSprints(issue).filter { it.toXd<XdSprint>().isAccessible(Operation.READ) }

    /**
     * The direct sprints link is checked first, and only when it is empty is the provider queried.
     */
    override fun has(entity: Entity): Boolean =
        (entity.toXd<XdIssue>().sprints.isNotEmpty() || getIssueSprints(entity).isNotEmpty())

    override fun getAddedLinks(entity: TransientEntity): WorkflowSequence {
        return wrapImmutableIterable(entity.getAddedSprints())
    }

    /**
     * Example: if a sync field gains the value "Sprint 3", every agile in that cache item that has
     * a sprint named "Sprint 3" adds it to the list, on top of the sprints linked directly.
     */
    private fun TransientEntity.getAddedSprints(): List<Entity> {
        val result = getAddedLinks("_sprints").toMutableList()
        agileCache.getSyncPrototypes(xdProject).values.forEach { cacheItem ->
            val prototype = cacheItem.prototype
            val agiles = cacheItem.agiles
            val prototypeId = prototype.id
            getAddedLinks(prototypeId).forEach { sprintField ->
                val addedSprintName = sprintField.toXd<XdField>().name
                agiles.forEach { agile -> agile.addSprintIfExists(addedSprintName, result) }
            }
            // An empty field that has changes was just cleared. The sprint named like the field's
            // empty text, if any agile has one, therefore counts as added.
            if (prototype.getValues(toXd<XdIssue>()).isEmpty() && hasChanges(prototypeId)) {
                agiles.forEach { agile ->
                    val addedSprintName = xdProject.findProjectField(prototype)?.emptyFieldText
                    agile.addSprintIfExists(addedSprintName, result)
                }
            }
        }
        return result
    }

    /**
     * A null name, or an agile with no sprint of that name, leaves the list unchanged.
     */
    private fun XdAgile.addSprintIfExists(name: String?, sprints: MutableList<Entity>) {
        name?.let {
            val sprint: XdSprint? = findSprint(it)
            if (sprint != null) {
                sprints.add(sprint.entity)
            }
        }
    }

    override fun getRemovedLinks(entity: TransientEntity): WorkflowSequence {
        return wrapImmutableIterable(entity.getRemovedSprints())
    }

    private fun TransientEntity.getRemovedSprints(): List<Entity> {
        val result = getRemovedLinks("_sprints").toMutableList()
        agileCache.getSyncPrototypes(xdProject).values.forEach { cacheItem ->
            val prototype = cacheItem.prototype
            val agiles = cacheItem.agiles
            val prototypeId = prototype.id
            val removedLinks = getRemovedLinks(prototypeId)
            removedLinks.forEach { sprintField ->
                val sprintName = sprintField.toXd<XdField>().name
                agiles.forEach { agile -> agile.addSprintIfExists(sprintName, result) }
            }
            val fieldValue = prototype.getValues(toXd<XdIssue>())
            // This branch runs when the field has values, none were removed, and every current
            // value was just added, which means the field was empty before. Example: the field was
            // empty and is now {"S1"}. Then the count is 1, 1 link was added and 0 were removed,
            // so the sprint named like the empty text counts as removed.
            if (fieldValue.isNotEmpty() &&
                removedLinks.isEmpty() &&
                fieldValue.count().toLong() == this.getAddedLinks(prototypeId).size()
            ) {
                agiles.forEach { agile ->
                    val nullValue = xdProject.findProjectField(prototype)?.emptyFieldText
                    agile.addSprintIfExists(nullValue, result)
                }
            }
        }
        return result
    }

    /**
     * The old value is rebuilt as removed + current − added. Example: current [A, B], added [B]
     * and removed [C] give [C, A, B] − [B] = [C, A].
     */
    override fun getOldValue(entity: TransientEntity): Any {
        val removedSprints = entity.getRemovedSprints()
        val addedSprints = entity.getAddedSprints()
        val currentSprints = getIssueSprints(entity)
        return wrapImmutableIterable(removedSprints + currentSprints - addedSprints)
    }

    /**
     * A change to any sync field counts, even if it maps to no sprint.
     */
    override fun isChanged(entity: TransientEntity): Boolean {
        if (entity.hasChanges("_sprints")) {
            return true
        }
        agileCache.getSyncPrototypes(xdProject).values.forEach {
            if (entity.hasChanges(it.prototype.id)) return true
        }
        return false
    }

    override fun isAccessible(entity: Entity, user: Entity?, write: Boolean) = true

    /**
     * Added sprints are handled before removed ones. Each one is checked against its board's
     * canChangeIssueSprint, and the first refusal throws. Sprints handled earlier in the loop have
     * already been changed by then.
     */
    override fun set(source: Entity, value: Any?) {
        val changedIterable = unwrap(value) as MutableIterableWrapper.ChangedIterable
        val issue = source.toXd<XdIssue>()
        changedIterable.added?.forEach {
            val sprint = (it as Entity).toXd<XdSprint>()
            if (!sprint.agile.canChangeIssueSprint(issue)) {
                throw LocalizedLogicException(
                    LocalizationObject(
                        "IssueSprintsPropertyValueResolverFactory.Cannot_add_issues_to_sprint_{0}",
                        sprint.getSprintId()))
            }
            sprint.addIssue(issue)
        }
        changedIterable.removed?.forEach {
            val sprint = (it as Entity).toXd<XdSprint>()
            if (!sprint.agile.canChangeIssueSprint(issue)) {
                throw LocalizedLogicException(
                    LocalizationObject(
                        "IssueSprintsPropertyValueResolverFactory.Cannot_remove_issues_from_sprint_{0}",
                        sprint.getSprintId()))
            }
            sprint.removeIssue(issue)
        }
    }

    /**
     * This builds the identifier used in the error messages, for example "Board : Sprint :
     * <entityId>".
     */
    private fun XdSprint.getSprintId() = "${agile.name} : $name : $entityId"

    override fun resolveProperty(propName: String): PropertyValueResolver? {
        return when (propName) {
            // sprint name and description are both exposed through the version name
            "name", "description" -> super.resolveProperty("versionName")
            "ordinal" -> SprintOrdinalPropertyValueResolver(iterableWrapperFactory)
            else -> super.resolveProperty(propName)
        }
    }

    /**
     * Resolves references of the form "<board>.<sprint>" to a sprint entity within the given
     * project.
     */
    private class SprintResolver(private val project: XdProject) : EnumReferenceResolver<Any> {
        override fun getTypeName(): String {
            return XdSprint.entityType
        }

        override fun resolve(enumReference: String?): Any? {
            enumReference ?: return null

            // The reference is split at the first dot. A board name therefore cannot contain a
            // dot, while a sprint name can.
            val indexOfDot = enumReference.indexOf(".")
            val boardName = enumReference.substring(0, indexOfDot)
            val sprintName = enumReference.substring(indexOfDot + 1)

            // Only boards that include this project are searched.
            val boardQuery = XdAgile.query(XdAgile::name eq boardName and (XdAgile::projects contains project))

            // If several matching boards have a sprint with that name, the first one the query
            // returns is used. If none does, the result is null.
            return boardQuery.flatMapDistinct(XdAgile::sprints)
                .query(XdSprint::name eq sprintName)
                .firstOrNull()
        }
    }

    companion object {
        /**
         * The factory registers the resolver under this property name.
         */
        const val SPRINTS = "sprints"
    }
}
