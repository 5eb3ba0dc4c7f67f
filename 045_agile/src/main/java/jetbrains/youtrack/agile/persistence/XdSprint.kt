/*
 * Models a sprint of an agile board as a persistent entity: its name, optional goal, start and
 * finish instants, archive flags, linked issues and per-cell sort orders. Both companion `new`
 * functions attach a fresh swimlane sort order before any caller code runs, and the form that
 * takes dates also passes them through `setInterval` to align them to UTC day bounds. Before
 * flush, a changed name is checked and a rejected one aborts with a localized exception. Access
 * checks and swimlane detection delegate to the parent board and its swimlane settings.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.Localization
import jetbrains.youtrack.agile.persistence.swimlane.SwimlaneSettingsLogic
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.api.workflow.annotations.Access
import jetbrains.youtrack.api.workflow.annotations.ApiClass
import jetbrains.youtrack.api.workflow.annotations.ApiDoc
import jetbrains.youtrack.api.workflow.annotations.ApiDocReturns
import jetbrains.youtrack.api.workflow.annotations.ApiJsIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiKtIgnore
import jetbrains.youtrack.api.workflow.annotations.ApiMethod
import jetbrains.youtrack.api.workflow.annotations.ApiMpsType
import jetbrains.youtrack.api.workflow.annotations.ApiMpsTypes
import jetbrains.youtrack.api.workflow.annotations.ApiProperty
import jetbrains.youtrack.api.workflow.annotations.ApiPropertyAccess
import jetbrains.youtrack.api.workflow.annotations.ApiScope
import jetbrains.youtrack.core.dates.DateMath
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdUser

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdChildren0_N
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdParent
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

import mu.KLoggable
import mu.KLogger

import org.joda.time.DateTimeZone

@ApiClass
@ApiDoc("Represents a sprint that is associated with an agile board. " +
        "Each sprint can include issues from one or more projects.")
class XdSprint(entity: Entity) : XdEntity(entity) {
    @ApiProperty(access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiDoc("The agile board that the sprint belongs to.")
    var agile by xdParent(XdAgile::sprints)

    /**
     * Stored under the database name "versionName"; together with `agile` it forms the composite
     * index declared in the companion.
     */
    var name by xdRequiredStringProp(dbName = "versionName")

    var goal by xdStringProp()

    @ApiProperty(access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiDoc("The start date of the sprint.")
    @ApiMpsType(ApiMpsTypes.INSTANT)
    var start by xdNullableLongProp()

    @ApiProperty(access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiDoc("The end date of the sprint.")
    @ApiMpsType(ApiMpsTypes.INSTANT)
    var finish by xdNullableLongProp()

    @ApiProperty(access = ApiPropertyAccess(access = Access.R, scope = ApiScope.WORKFLOW))
    @ApiJsIgnore
    @ApiKtIgnore
    var archived by xdBooleanProp()

    var obsolete by xdBooleanProp()

    val swimlaneSettings by xdChildren0_N(XdUserSwimlaneSettings::sprint)

    /**
     * Required link, so every creation path must set it; CASCADE deletes the sort order along with
     * the sprint.
     */
    internal var swimlanesSortOrder by xdLink1(XdSortOrder, onDelete = OnDeletePolicy.CASCADE)

    /**
     * Many-to-many with `XdIssue::sprints`; CLEAR on both sides means deleting a sprint or an
     * issue only drops the link, never the other entity.
     */
    val issues by xdLink0_N(
            XdIssue::sprints,
            dbPropertyName = "_issues",
            dbOppositePropertyName = "_sprints",
            onDelete = OnDeletePolicy.CLEAR,
            onTargetDelete = OnDeletePolicy.CLEAR
    )

    val sortOrders by xdChildren0_N(XdStateSortOrder::sprint)

    /**
     * Finds the sort order for one board cell (column plus swimlane row); returns null if none has
     * been stored for that cell.
     */
    fun getSortOrder(column: XdAgileColumn, swimlaneId: Long?): XdStateSortOrder? {
        // rows without a swimlane are stored with id 0
        val rowId = swimlaneId ?: 0L
        return sortOrders.query(
                and(
                        XdStateSortOrder::state eq column,
                        XdStateSortOrder::swimlaneId eq rowId
                )
        ).firstOrNull()
    }

    override fun beforeFlush() {
        super.beforeFlush()

        // Validation runs only when the name changed in this transaction, so a sprint whose stored
        // name would now be rejected still flushes as long as its name is untouched.
        if (this hasChanges XdSprint::name) {
            if (!isValidSprintName(name)) {
                throw constrainsValidationException(
                        Localization.restrictedNameForSprint(
                                name
                        )
                )
            }
        }
    }

    /**
     * Null bounds pass through unchanged; a non-null start not at a UTC day start is moved to that
     * day's UTC start, and a finish to that day's UTC end, so stored values always sit on whole
     * UTC days.
     */
    fun setInterval(start: Long?, finish: Long?) {
        var start = start
        var finish = finish
        if (start != null && !DateMath.isDateStartInUTC(start)) {
            // The warning reads `sprintId`, which dereferences `agile`, so the board must be set
            // before this method is called.
            logger.warn("Aligning start time, $sprintId start time: $start is not exact date start in UTC")
            start = DateMath.getDateStartInTimezone(start, DateTimeZone.UTC)
        }

        if (finish != null && !DateMath.isDateFinishInUTC(finish)) {
            logger.warn("Aligning finish time, $sprintId finish time: $finish is not exact date finish in UTC")
            finish = DateMath.getDateFinishInTimezone(finish, DateTimeZone.UTC)
        }

        this.start = start
        this.finish = finish
    }

    fun isAccessible(operation: Operation, user: XdUser = xdLoggedInUser): Boolean {
        return agile.isAccessible(operation, user)
    }

    /**
     * Only when both bounds are null; a sprint with just one bound counts as scheduled.
     */
    val isUnscheduled: Boolean
        get() = start == null && finish == null

    /**
     * For example, board "Team" and sprint "S1" give "Team:S1".
     */
    val sprintId: String
        get() = "${agile.name}:${name}"

    @ApiMethod(scopes = [ApiScope.WORKFLOW])
    @ApiDoc("Checks whether the specified issue is represented as a swimlane on the agile board that the sprint belongs to.")
    @ApiDocReturns("If the specified issue is represented as a swimlane in the sprint, returns `true`.")
    fun isSwimlane(@ApiDoc("The issue to check.") issue: XdIssue): Boolean {
        // The safe-call chain makes this return false when swimlanes are hidden, the board has no
        // swimlane settings, or those settings have no logic.
        if (agile.showSwimlanes) {
            val swimlaneSettings: XdSwimlaneSettings? = agile.swimlaneSettings
            val settingsLogic: SwimlaneSettingsLogic? = swimlaneSettings?.settingsLogic
            val swimlane = settingsLogic?.isSwimlane(issue) ?: false
            if (swimlane) {
                return true
            }
        }

        return false
    }

    companion object : XdNaturalEntityType<XdSprint>("Sprint", LegacyStoreContainer), KLoggable {
        override val logger: KLogger = logger()

        override val compositeIndices = listOf(listOf(XdSprint::name, XdSprint::agile))

        /**
         * Assigns the required sort order first, so `init` sees a valid entity and may still
         * replace it.
         */
        override fun new(init: XdSprint.() -> Unit): XdSprint = super.new {
            swimlanesSortOrder = XdSortOrder.new()
            init()
        }

        fun new(
                agile: XdAgile,
                name: String,
                start: Long? = null,
                finish: Long? = null,
                init: (XdSprint.() -> Unit)? = null
        ): XdSprint {
            // `agile` is assigned before `setInterval` because its log messages build `sprintId`;
            // `init` runs last so it can override anything set here.
            return super.new {
                this.agile = agile
                this.name = name
                this.swimlanesSortOrder = XdSortOrder.new()
                setInterval(start, finish)
                init?.invoke(this)
            }
        }
    }
}
