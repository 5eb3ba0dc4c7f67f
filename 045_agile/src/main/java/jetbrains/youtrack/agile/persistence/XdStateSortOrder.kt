/*
 * Persists an ordering of issues for one sprint, swimlane and agile column on top of XdSortOrder.
 * cloneTo copies it into another sprint, and moveIssue repositions an issue by entity local id.
 */
package jetbrains.youtrack.agile.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.core.persistent.order.XdSortOrder
import jetbrains.youtrack.gaprest.db.util.asIterable
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdParent

class XdStateSortOrder(entity: Entity) : XdSortOrder(entity) {
    companion object : XdNaturalEntityType<XdStateSortOrder>("StateSortOrder", LegacyStoreContainer)

    var sprint: XdSprint by xdParent(XdSprint::sortOrders)
    var swimlaneId by xdLongProp()
    var state by xdLink1(XdAgileColumn, onTargetDelete = OnDeletePolicy.CASCADE)

    @Deprecated("it's not set anywehre")
    var feature by xdLink0_1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Creates a new order in target with the same swimlane and column, then copies the stored
     * order once the links are set.
     */
    fun cloneTo(target: XdSprint) {
        XdStateSortOrder.new {
            swimlaneId = this@XdStateSortOrder.swimlaneId
            state = this@XdStateSortOrder.state
            sprint = target
            copyOrderFrom(this@XdStateSortOrder)
        }
    }

    /**
     * Works on entity local ids: prev is null when the issue has no predecessor, and the last
     * argument lists this column's sprint issues sorted by id.
     */
    fun moveIssue(issue: XdIssue, prev: XdIssue?) {
        move(issue.entityId.localId,
            prev?.entityId?.localId,
            sprint.getUnsecuredSortedByIdIssues(state).asIterable().map { it.entityId.localId })
    }
}
