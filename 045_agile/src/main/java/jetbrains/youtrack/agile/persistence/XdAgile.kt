/*
 * Defines the persistent agile board, which owns its sprints and columns and links to projects,
 * visibility and update groups, and the custom field prototypes used for columns, estimation and
 * sprint sync. Creating a board through the companion sets its owner, marks it as that owner's
 * favorite, and gives it one default-named sprint before the caller's init runs. Columns are
 * matched by state field value name and kept in a consecutive ordinal sequence by
 * setColumnOrdinal. isAccessible decides read and update rights, and beforeFlush normalizes and
 * validates the board before each flush.
 */
package jetbrains.youtrack.agile.persistence

import javax.ws.rs.ForbiddenException

import jetbrains.charisma.customfields.complex.common.BundleFieldType
import jetbrains.charisma.customfields.complex.common.XdFieldValue
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.isEstimationField
import jetbrains.charisma.persistent.loggedInUserOrNull
import jetbrains.charisma.persistent.security
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.charisma.persistent.security.hasPermissionInAtLeasOneProject
import jetbrains.charisma.service.UniqueNameUtil
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.card.XdCardSettings
import jetbrains.youtrack.agile.persistence.color.XdCardColorCoding
import jetbrains.youtrack.agile.persistence.swimlane.NoSwimlanesLogic
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.rest.agileProfileService
import jetbrains.youtrack.agile.settings.getFieldValueByName
import jetbrains.youtrack.agile.sprint.logic.SprintLogic
import jetbrains.youtrack.agile.sprint.logic.sprintLogicProvider
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiClass
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiKtIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.api.workflow.annotations.ApiSince
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdSavedQuery
import jetbrains.youtrack.persistent.XdSuperUser
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.first
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size
import kotlinx.dnq.query.sortedBy
import kotlinx.dnq.query.toList
import kotlinx.dnq.toXd
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChild0_1
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

@ApiClass
@ApiDoc(
    "Represents an agile board and the set of sprints that belong to the board."
)
class XdAgile(entity: Entity) : XdEntity(entity) {
    @ApiProperty(access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiDoc(
        "The set of sprints that are associated with the board."
    )
    val sprints: XdMutableQuery<XdSprint> by xdChildren0_N(XdSprint::agile)

    /**
     * Deleting a linked project only removes it from this set.
     */
    val projects: XdMutableQuery<XdProject> by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)

    @ApiProperty(access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiDoc(
        "The name of the agile board."
    )
    var name: String by xdRequiredStringProp()
    var explicitQuery: String? by xdStringProp()
    /**
     * On an explicit board, beforeFlush forces hideSubtasksOfCards to false and rejects any
     * sprintSyncField.
     */
    var isExplicit: Boolean by xdBooleanProp()
    /**
     * When true, beforeFlush rejects a board that still has a sprintSyncField or defaultSprint.
     */
    var disableSprints: Boolean by xdBooleanProp()
    /**
     * Stored under a database property name that differs from the Kotlin name; beforeFlush rejects
     * negative values.
     */
    var maxSwimlanes: Int by xdIntProp("maxSwimlines")
    /**
     * beforeFlush rejects negative values.
     */
    var maxTasksPerColumn: Int by xdIntProp()

    var hideOrphansSwimlane: Boolean by xdBooleanProp()
    var colorizeCustomFields: Boolean by xdBooleanProp()

    var orphansAtTheTop: Boolean by xdBooleanProp()
    var hideSubtasksOfCards: Boolean by xdBooleanProp()
    /**
     * beforeFlush resets this to false when the sprint sync field is single-valued.
     */
    var cardOnSeveralSprints: Boolean by xdBooleanProp()

    /**
     * Stored and exposed to workflows as "creator"; the owner always passes isAccessible.
     */
    @ApiProperty(name = "creator", dbName = "creator", access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiJsIgnore
    @ApiKtIgnore
    var owner: XdUser by xdLink1(XdUser, "creator")

    /**
     * Grants READ only while visibleForProjectBased is false; null grants nothing.
     */
    var visibleFor: XdUserGroup? by xdLink0_1(XdUserGroup)
    var visibleForProjectBased: Boolean by xdBooleanProp()

    /**
     * Grants non-read operations only while updateableByProjectBased is false; null grants
     * nothing.
     */
    var updateableBy: XdUserGroup? by xdLink0_1(XdUserGroup)
    var updateableByProjectBased: Boolean by xdBooleanProp()

    /**
     * Must be one of this board's sprints, checked in beforeFlush.
     */
    var defaultSprint: XdSprint? by xdLink0_1(XdSprint, onTargetDelete = OnDeletePolicy.CLEAR)

    var backlog: XdSavedQuery? by xdLink0_1(XdSavedQuery, onTargetDelete = OnDeletePolicy.CLEAR)
    var flatBacklog: Boolean by xdBooleanProp()

    val columnSettings: XdMutableQuery<XdAgileColumn> by xdChildren0_N(XdAgileColumn::agile)

    /**
     * Must be an estimation field, or beforeFlush fails.
     */
    var timePrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Must be a single-valued bundle field; when null, beforeFlush deletes every column and
     * getOrCreateColumn throws.
     */
    var statePrototype: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)

    /**
     * Must be a bundle field type, checked in beforeFlush.
     */
    var sprintSyncField: XdCustomFieldPrototype? by xdLink0_1(XdCustomFieldPrototype, onTargetDelete = OnDeletePolicy.CLEAR)

    var swimlaneSettings: XdSwimlaneSettings? by xdChild0_1(XdSwimlaneSettings::parent)

    var cardSettings: XdCardSettings? by xdChild0_1(XdCardSettings::parent)

    var colorCoding: XdCardColorCoding? by xdChild0_1(XdCardColorCoding::agile)

    /**
     * False when there are no swimlane settings.
     */
    val showSwimlanes: Boolean get() = swimlaneSettings?.enabled ?: false

    var projectsColorCofing: String? by xdStringProp()

    /**
     * Ascending by ordinal, the order setColumnOrdinal relies on.
     */
    val sortedColumns: XdQuery<XdAgileColumn> get() = columnSettings.sortedBy(XdAgileColumn::ordinal)

    companion object : XdNaturalEntityType<XdAgile>("Agile", LegacyStoreContainer), KLoggable {
        override val logger: KLogger get() = logger()

        @ApiMethod(scopes = [ApiScope.WORKFLOW])
        @ApiDoc("Returns a set of agile boards that have the specified name.")
        @ApiDocReturns(
            "A set of agile boards that are assigned the specified name."
        )
        // Matches the name exactly, then drops boards the logged-in user cannot read, so the
        // result can be smaller than the stored match set.
        fun findByName(@ApiDoc("The name of an agile board.") name: String?): Iterable<XdAgile> {
            return query(XdAgile::name eq name).asIterable().asSequence().filter {
                it.isAccessible(Operation.READ)
            }.asIterable()
        }

        // The owner is set and the board favorited only when a user is logged in. The default
        // sprint is created before init, so every new board starts with at least one sprint that
        // init can see or change.
        override fun new(init: XdAgile.() -> Unit): XdAgile {
            return super.new {
                loggedInUserOrNull?.let {
                    owner = it.toXd()
                    agileProfileService.getProfile(owner).setFavoriteAgileBoard(this, true)
                }
                isExplicit = true
                disableSprints = false
                newSprint(getDefaultSprintName())
                init()
            }
        }
    }

    @ApiMethod(name = "findSprintByName", scopes = [ApiScope.WORKFLOW])
    @ApiDoc("Finds a specific sprint by name.")
    @ApiDocReturns(
        "If a sprint with the specified name is found, the corresponding Sprint object is returned. Otherwise, the return value is null."
    )
    /**
     * If several sprints share the name, only the first found is returned.
     */
    fun findSprint(@ApiDoc("The name of the sprint.") name: String): XdSprint? = sprints.query(XdSprint::name eq name).firstOrNull()



    fun newUnscheduledSprint(): XdSprint {
        // Appends to the default sprint name until findSprint finds no sprint with it, so the new
        // name does not clash with this board's sprints.
        var s = UniqueNameUtil.generateUniqueName(getDefaultSprintName(), { name: String -> findSprint(name) == null })
        return newSprint(s)
    }

    fun newSprint(name: String) = XdSprint.new(this, name)

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiMpsIgnore
    @ApiDoc("Returns the sprints that an issue is assigned to on an agile board.")
    @ApiDocReturns(
        "The sprints that the issue is assigned to on the agile board."
    )
    @ApiSince("2018.1.39547")
    fun getIssueSprints(@ApiDoc("The issue for which you want to get the sprints that it is assigned to.") issue: XdIssue): Iterable<XdSprint> {
        return sprintLogic.getIssueSprints(issue).asIterable()
    }

    /**
     * Returns the column that already holds a field value with this name. Otherwise it creates a
     * column with one such value and places it. Only a newly created column is repositioned. It
     * throws LogicException when statePrototype is null.
     */
    fun getOrCreateColumn(name: String): XdAgileColumn {
        val prototype = statePrototype ?: throw LogicException("Board is invalid")

        return columnSettings.flatMapDistinct(XdAgileColumn::fieldValues)
                .query(XdFieldValue::name eq name)
                .firstOrNull()?.column ?: XdAgileColumn.new {
            this.agile = this@XdAgile
            this.fieldValues.add(XdAgileColumnFieldValue.new { this.name = name })
        }.also { column ->
            // the field value's own ordinal wins, otherwise the column goes after the last one
            val ordinal = (getFieldValueByName(prototype, name) as? XdField)?.ordinal
                    ?: (sortedColumns.toList().lastOrNull()?.ordinal ?: 0) + 1
            setColumnOrdinal(column, ordinal)
        }
    }

    /**
     * Renumbers the other columns consecutively from 0, skipping the slot equal to ordinal, then
     * puts the given column there. Example: A0, B1, C2, moving C to 0: the slot 0 is skipped so A
     * becomes 1, B becomes 2, and C becomes 0. An ordinal past the end leaves a gap.
     */
    fun setColumnOrdinal(column: XdAgileColumn, ordinal: Int) {
        // handle existing columns
        var i = 0
        for (state in sortedColumns.toList()) {
            if (i == ordinal) i += 1
            if (state != column) {
                state.ordinal = i
                i += 1
            }
        }
        column.ordinal = ordinal
    }

    /**
     * Superusers and the owner are always allowed. For READ with project-based visibility, a
     * single non-archived project is checked directly. Otherwise the user needs READ_ISSUE in
     * every linked project, and a null project set from security denies. With no linked projects
     * the exclusion is empty, so access is granted.
     */
    fun isAccessible(operation: Operation, user: XdUser = xdLoggedInUser): Boolean =
        user is XdSuperUser || user == owner || when (operation) {
            Operation.READ -> if (visibleForProjectBased) {
                if (projects.size() == 1 && !projects.first().archived) {
                    user.hasPermissionInProject(Permission.READ_ISSUE, projects.first())
                } else {
                    security.getProjectsUnordered(user.entity, Permission.READ_ISSUE, true)?.asQuery(XdProject)
                            .let { projectsWithAccess ->
                                projectsWithAccess != null && projects.exclude(projectsWithAccess).isEmpty()
                            }
                }
            } else {
                visibleFor?.let { group ->
                    group.allUsersGroup || group in user.groups
                } ?: false
            }

            else -> when {
                // Any operation other than READ: app admins pass and guests fail. Project-based
                // updating needs UPDATE_PROJECT in at least one linked project. Otherwise the
                // updateableBy group decides.
                user.hasPermission(Permission.ADMIN_UPDATE_APP) -> true
                user.isGuest -> false
                updateableByProjectBased -> {
                    hasPermissionInAtLeasOneProject(user, Permission.UPDATE_PROJECT, projects.asIterable())
                }
                else -> updateableBy?.let { group ->
                        group.allUsersGroup || group in user.groups
                    } ?: false
            }
        }

    /**
     * Delegates to sprintLogic, so the rule depends on the board's SprintLogic.
     */
    fun canChangeIssueSprint(issue: XdIssue, user: XdUser = xdLoggedInUser): Boolean =
            sprintLogic.canChangeIssueSprint(issue, user)

    /**
     * Checks the logged-in user and throws ForbiddenException when they may not change the issue's
     * sprint.
     */
    fun assertCanChangeIssueSprint(element: XdIssue) {
        if (!canChangeIssueSprint(element)) {
            throw ForbiddenException(Localization.noPermissionToUpdateSprint())
        }
    }

    /**
     * Looked up from the provider on each access, so it follows the board's current settings.
     */
    val sprintLogic: SprintLogic get() = sprintLogicProvider.getSprintLogic(this)
    /**
     * Falls back to NoSwimlanesLogic when settings are missing or disabled.
     */
    val swimlaneSettingsLogic: SwimlaneSettingsLogic get() = swimlaneSettings?.takeIf { it.enabled }?.settingsLogic ?: NoSwimlanesLogic()

    /**
     * Any thrown exception aborts the flush. Besides validating, it also changes data: it trims
     * the name, resets flags and may delete columns.
     */
    override fun beforeFlush() {
        timePrototype?.let {
            if (!it.isEstimationField) {
                throw constrainsValidationException(Localization.unsupportedEstimation(timePrototype?.presentation ?: ""))
            }
        }

        // Trimming first means the stored name and the slash check both use the trimmed value.
        name = name.trim()

        if (name.contains("/")) {
            throw constrainsValidationException(Localization.nameCantContainSlash())
        }

        // Applies only to boards being created, not to existing boards owned by a guest.
        if (isNew && owner.isGuest) {
            throw constrainsValidationException(Localization.guestCantUseAgile())
        }

        // Columns are keyed by state field values, so without a state field none are kept.
        if (statePrototype == null) {
            columnSettings.asSequence().forEach {
                it.delete()
            }
        }

        if (isExplicit) {
            hideSubtasksOfCards = false
        }

        if (isExplicit && sprintSyncField != null) {
            throw constrainsValidationException(Localization.explicitBoardCantHaveSyncField())
        }

        if (disableSprints && (sprintSyncField != null || defaultSprint != null)) {
            throw constrainsValidationException(Localization.boardCantHaveSprints())
        }

        // Multi-valued or non-bundle fields cannot define columns.
        statePrototype?.apply {
            if (type !is BundleFieldType || type.isMultiValue) {
                throw constrainsValidationException(Localization.badColumnsType(presentation))
            }
        }

        sprintSyncField?.let {
            if (it.type !is BundleFieldType) {
                throw constrainsValidationException(Localization.badSyncFieldType(it.presentation))
            }

            // Being on several sprints needs a multi-valued sync field, so the flag is cleared
            // rather than rejected.
            if (cardOnSeveralSprints && !it.isMultiValue)
                cardOnSeveralSprints = false
        }

        if (maxSwimlanes < 0) {
            throw constrainsValidationException(Localization.negativeMaxSwimlanes())
        }

        if (maxTasksPerColumn < 0) {
            throw constrainsValidationException(Localization.negativeMaxTasks())
        }

        // Checked after the other rules, so earlier violations are reported first.
        if (defaultSprint != null && defaultSprint !in sprints) {
            throw constrainsValidationException(Localization.defaultSprintNotInAgile())
        }
    }
}
