package jetbrains.youtrack.reports.impl

import jetbrains.charisma.persistent.parser
import jetbrains.charisma.parser.requestBuilderFactory
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.TrackerStore
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import jetbrains.youtrack.persistent.XdUser
import jetbrains.youtrack.persistent.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.enum_.XdEnumEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

/** Whether a report's data is being calculated, is ready, or could not be calculated. */
class XdReportState(entity: Entity) : XdEnumEntity(entity) {
    /**
     * Stored as enum entities of the store under the name "ReportState".
     */
    companion object : XdEnumEntityType<XdReportState>("ReportState", TrackerStore) {
        val CALCULATING by enumField {}
        val READY by enumField {}
        val ERROR by enumField {}
    }
}

/** Why a report's data could not be calculated. */
class XdReportError(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdReportError>("ReportError", TrackerStore) {
        val CALCULATION_FAILED by enumField {}
    }
}

/**
 * A report over the issues of its projects (of every project when it names none) that its query finds, as its
 * owner sees them. Its data ([T]) is calculated from those issues and kept as JSON until it is calculated again.
 */
abstract class XdReport<T : Any>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdReport<*>>(TrackerStore)

    var name by xdStringProp()
    var owner: XdUser by xdLink1(XdUser, onTargetDelete = OnDeletePolicy.CASCADE)
    /** Besides its owner and the administrators, the members of this group may read it. */
    var visibleTo: XdUserGroup? by xdLink0_1(XdUserGroup, onTargetDelete = OnDeletePolicy.CLEAR)
    val projects by xdLink0_N(XdProject, onTargetDelete = OnDeletePolicy.CLEAR)
    var query by xdStringProp()
    /** How long its data holds before it is calculated again, in milliseconds. */
    var invalidationInterval by xdLongProp()
    /**
     * Required, so a new report must be given a state.
     */
    var state by xdLink1(XdReportState)
    /**
     * Cleared again when a calculation succeeds.
     */
    var error by xdLink0_1(XdReportError)
    var errorMessage by xdStringProp()
    /**
     * Epoch milliseconds from System.currentTimeMillis.
     */
    var lastCalculated by xdLongProp()
    val pinnedBy by xdLink0_N(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)

    /** The kind of report, as the REST API names it. */
    abstract val type: String

    /**
     * The class the stored JSON is read back into; it must match what calculate returns.
     */
    abstract val dataClass: Class<T>

    /**
     * Scans the pinning users on each call.
     */
    fun isPinned(user: XdUser) = user in pinnedBy.asSequence()

    fun setPinned(pinned: Boolean, user: XdUser) {
        if (pinned) pinnedBy.add(user) else pinnedBy.remove(user)
    }

    /**
     * Owner, member of the visibleTo group, or holder of ADMIN_READ_APP.
     */
    fun canRead(user: XdUser) = owner == user || visibleTo?.let { user.isInGroup(it) } == true || user.hasPermission(Permission.ADMIN_READ_APP)

    fun findIssues(): List<XdIssue> {
        // No projects gives null, which the parser gets in place of an empty list.
        val folders = projects.asSequence().map { it.entity }.toList()
        val parsed = parser.parse(folders.ifEmpty { null }, query, Context())
        // The issues are limited to what the owner may see, not the user reading the report.
        return requestBuilderFactory.newRequestBuilder(parsed, Context()).me(owner.entity).secure().issues().map { it.toXd<XdIssue>() }
    }

    /**
     * Runs on the calculation thread inside a transaction. An exception becomes the ERROR state
     * with its message.
     */
    abstract fun calculate(issues: List<XdIssue>): T
}
