/*
 * Builds a persisted XdAgile board from settings gathered in a copy-on-write builder. Each with*
 * method clones every field through createCopy, changes one or a few of them on the clone and
 * returns it. The earlier builder keeps its own field values, but both builders point to the same
 * referenced objects. build() creates the entity, copies the fields across through private XdAgile
 * extension helpers for sprints, access settings and columns, fills in default limits, and finally
 * passes the finished board to each extension.
 */
package jetbrains.youtrack.agile.persistence.builder

import jetbrains.charisma.customfields.persistence.findProjectField

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumnFieldValue
import jetbrains.youtrack.agile.persistence.XdWipLimit
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.logic.ChangeAgileSettingsUtil
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first

/**
 * A caller usually starts from AgileBoardBuilder() and chains with* calls before build(). The
 * fields are public vars, so they can also be set directly on an instance.
 */
class AgileBoardBuilder {
    var name: String? = null
    var projects: List<XdProject> = listOf()
    var creator: XdUser? = null
    var updatableBy: AgileAccessSettings? = null
    var visibleFor: AgileAccessSettings? = null
    var columnsPrototype: XdCustomFieldPrototype? = null
    var colorCoding: XdCardColorCoding? = null
    var estimationPrototype: XdCustomFieldPrototype? = null
    var swimlaneSettings: XdSwimlaneSettings? = null
    var backlog: XdSavedQuery? = null
    var sprintField: XdCustomFieldPrototype? = null
    /**
     * By default sprints are explicit and no sprint field is set. withSprintField and
     * withSprintOptions keep these two fields consistent with each other.
     */
    var isExplicit: Boolean = true
    var disableSprints: Boolean = false
    var columns: Iterable<BuilderColumn>? = null
    var extensions: Collection<AgileBoardBuilderExtension>? = null
    var explicitQuery: String? = null
    var cardOnSeveralSprints = false
    var hideOrphansSwimlane = false
    var orphansAtTheTop = true
    var hideSubtasksOfCards = false
    var flatBacklog = false
    var cardSettings: XdCardSettings? = null


    fun withName(name: String): AgileBoardBuilder =
            createCopy().apply {
                this.name = name
            }

    fun withProjects(projects: List<XdProject>): AgileBoardBuilder =
            createCopy().apply {
                this.projects = projects
            }

    fun withSprintField(prototype: XdCustomFieldPrototype) =
            createCopy().apply {
                sprintField = prototype
                // Choosing a sync field also switches sprints back on and turns explicit mode off,
                // so the board is always driven by that field.
                disableSprints = false
                isExplicit = false
            }

    fun withSprintOptions(isExplicit: Boolean, disableSprints: Boolean) =
            createCopy().apply {
                // Explicit sprints and a sync field exclude each other, so an explicit choice
                // drops the field. A non-explicit choice leaves any earlier sprintField in place.
                if (isExplicit)
                    sprintField = null
                this.isExplicit = isExplicit
                this.disableSprints = disableSprints
            }

    fun withExplicitQuery(query: String) =
            createCopy().apply {
                this.explicitQuery = query
            }

    /**
     * Replaces the whole project list with a single-element list; it does not append to it.
     */
    fun withProject(project: XdProject) = withProjects(listOf(project))


    fun withSwimlaneSettings(settings: XdSwimlaneSettings?) = createCopy().apply {
        // The clone still holds the same settings entity as this builder, so the delete removes
        // the entity that the earlier builder refers to as well.
        this.swimlaneSettings?.delete()
        this.swimlaneSettings = settings
    }

    fun withCreator(creator: XdUser) = createCopy().apply {
        this.creator = creator
    }

    fun withColorCoding(colorCoding: XdCardColorCoding?) = createCopy().apply {
        this.colorCoding = colorCoding
    }

    fun withBacklog(query: XdSavedQuery?) = createCopy().apply {
        this.backlog = query
    }

    fun withColumns(columns: Iterable<BuilderColumn>) = createCopy().apply {
        this.columns = columns
    }

    fun withUpdatableBy(settings: AgileAccessSettings?) = createCopy().apply {
        this.updatableBy = settings
    }

    fun withVisibleFor(settings: AgileAccessSettings?) = createCopy().apply {
        this.visibleFor = settings
    }

    fun withColumnsPrototype(prototype: XdCustomFieldPrototype?) = createCopy().apply {
        this.columnsPrototype = prototype
    }

    fun withEstimationPrototype(prototype: XdCustomFieldPrototype?) = createCopy().apply {
        this.estimationPrototype = prototype
    }

    fun withExtensions(extension: Collection<AgileBoardBuilderExtension>?) = createCopy().apply {
        // toList takes a snapshot, so later changes to the caller's collection do not reach this
        // builder.
        this.extensions = extension?.toList()
    }

    fun withCardOnSeveralSprints(value: Boolean) = createCopy().apply {
        this.cardOnSeveralSprints = value
    }

    fun withOrphansAtTheTop(value: Boolean) = createCopy().apply {
        this.orphansAtTheTop = value
    }

    fun withHideOrphansSwimlanes(value: Boolean) = createCopy().apply {
        this.hideOrphansSwimlane = value
    }

    fun withHideSubtasksOfCards(value: Boolean) = createCopy().apply {
        this.hideSubtasksOfCards = value
    }

    fun withFlatBacklog(value: Boolean) = createCopy().apply {
        this.flatBacklog = value
    }

    fun withCardSettings(сardSettings: XdCardSettings?) = createCopy().apply {
        this.cardSettings = сardSettings
    }


    fun build(): XdAgile {
        val agile = XdAgile {
            name = getAgileName()
            projects.addAll(this@AgileBoardBuilder.projects)
            // creator must have been set, for example through withCreator, or the !! throws
            // NullPointerException.
            owner = creator!!
            explicitQuery = this@AgileBoardBuilder.explicitQuery
            initSprintOption()
            setUpdatableBy()
            setVisibleFor()
            initColumnsField()
            swimlaneSettings = this@AgileBoardBuilder.swimlaneSettings
            timePrototype = estimationPrototype
            colorCoding = this@AgileBoardBuilder.colorCoding
            backlog = this@AgileBoardBuilder.backlog


            // A value below 1 on the new entity, such as 0, is replaced by 10. The swimlane limit
            // is handled the same way, and the task limit becomes 30.
            if (maxSwimlanes < 1) {
                maxSwimlanes = DEFAULT_MAX_SWIMLINES
            }

            if (maxTasksPerColumn < 1) {
                maxTasksPerColumn = DEFAULT_MAX_TASKS_PER_COLUMN
            }

            cardOnSeveralSprints = this@AgileBoardBuilder.cardOnSeveralSprints
            hideOrphansSwimlane = this@AgileBoardBuilder.hideOrphansSwimlane
            orphansAtTheTop = this@AgileBoardBuilder.orphansAtTheTop
            hideSubtasksOfCards = this@AgileBoardBuilder.hideSubtasksOfCards
            flatBacklog = this@AgileBoardBuilder.flatBacklog
            cardSettings = this@AgileBoardBuilder.cardSettings
        }

        // Extensions run only after every field above is set, so they see and may override the
        // complete board.
        extensions?.forEach { ext ->
            ext.extend(agile)
        }

        return agile
    }

    private fun getAgileName(): String {
        // Tries the explicit name first, then the first project's name, and uses the empty string
        // when neither exists.
        return name ?: projects.firstOrNull()?.name ?: ""
    }

    private fun XdAgile.initSprintOption() {
        sprintSyncField = sprintField
        isExplicit = this@AgileBoardBuilder.isExplicit
        disableSprints = this@AgileBoardBuilder.disableSprints
        // Sprint naming and creation happen only for a field-synced board. Explicit boards keep
        // their sprints untouched here.
        if (sprintSyncField != null) {
            val firstSprint = sprints.first()
            // The first sprint takes the name of the sprint field's empty value
            val pcf = projects
                    .asSequence()
                    .mapNotNull { project -> sprintField?.let { project.findProjectField(it) } }
                    .firstOrNull()
            if (pcf != null) {
                // The sprint is renamed only when that project field defines an empty-value text;
                // otherwise it keeps its current name.
                pcf.emptyFieldText?.let {
                    firstSprint.name = it
                }
            }
            // This runs after the rename, so the first sprint already carries its final name when
            // the helper is called.
            ChangeAgileSettingsUtil.createMissingSprints(this)
        }

    }

    private fun XdAgile.setUpdatableBy() {
        // When no settings were given, the entity's own access values are left as they are.
        val settings = this@AgileBoardBuilder.updatableBy ?: return
        updateableByProjectBased = settings.isProjectBased
        updateableBy = settings.group
    }

    private fun XdAgile.setVisibleFor() {
        val settings = this@AgileBoardBuilder.visibleFor ?: return
        visibleForProjectBased = settings.isProjectBased
        visibleFor = settings.group
    }

    private fun XdAgile.initColumnsField() {
        // The columns prototype is stored even when no column list was given. In that case the
        // method stops after this line.
        statePrototype = this@AgileBoardBuilder.columnsPrototype
        val columns = this@AgileBoardBuilder.columns ?: return

        var ordinal = 0
        // Columns with no names are skipped and do not use up an ordinal. For example, [Open], [],
        // [In Progress, Review] gives Open ordinal 0 and In Progress ordinal 1. Review is added to
        // In Progress as an extra field value.
        columns
                .filter { it.names.isNotEmpty() }
                .forEach { builderColumn ->
                    val agileColumn = getOrCreateColumn(builderColumn.names.first())
                    // The first name picks or creates the column, and each further name is merged
                    // into it as another field value.
                    builderColumn.names.drop(1).forEach { mergedColumnName ->
                        agileColumn.fieldValues.add(XdAgileColumnFieldValue {
                            name = mergedColumnName
                        })
                    }
                    agileColumn.ordinal = ordinal
                    ordinal++
                    if (builderColumn.min != null || builderColumn.max != null) {
                        agileColumn.wipLimit = XdWipLimit.new {
                            max = builderColumn.max
                            min = builderColumn.min
                        }
                    }
                }
    }

    /**
     * This is a shallow copy: lists, entities and settings objects are shared, not duplicated. A
     * new field must be added here, or it is reset to its default by the next with* call.
     */
    private fun createCopy(): AgileBoardBuilder {
        val copy = AgileBoardBuilder()
        copy.name = name
        copy.projects = projects
        copy.creator = creator
        copy.visibleFor = visibleFor
        copy.updatableBy = updatableBy
        copy.columnsPrototype = columnsPrototype
        copy.colorCoding = colorCoding
        copy.estimationPrototype = estimationPrototype
        copy.swimlaneSettings = swimlaneSettings
        copy.backlog = backlog
        copy.sprintField = sprintField
        copy.isExplicit = isExplicit
        copy.disableSprints = disableSprints
        copy.columns = columns
        copy.extensions = extensions
        copy.explicitQuery = explicitQuery
        copy.orphansAtTheTop = orphansAtTheTop
        copy.hideOrphansSwimlane = hideOrphansSwimlane
        copy.cardOnSeveralSprints = cardOnSeveralSprints
        copy.hideSubtasksOfCards = hideSubtasksOfCards
        copy.flatBacklog = flatBacklog
        copy.cardSettings = cardSettings
        return copy
    }

    companion object {
        private const val DEFAULT_MAX_TASKS_PER_COLUMN = 30
        private const val DEFAULT_MAX_SWIMLINES = 10
    }

}
