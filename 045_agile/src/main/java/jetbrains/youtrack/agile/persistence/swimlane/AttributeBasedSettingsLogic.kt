/*
 * Provides swimlane logic for boards whose swimlanes are the attribute values held in settings.
 * Subclasses supply createFilterNode, the query node for issues matching one value. filterOrphans
 * negates and ANDs these nodes to find issues in no swimlane, while getRow picks the first
 * matching value for a single issue or falls back to an orphan row. Listing and ordering swimlanes
 * go to the attribute-based board classes.
 */
package jetbrains.youtrack.agile.persistence.swimlane

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.exodus.entitystore.PersistentEntityId
import jetbrains.exodus.query.And
import jetbrains.exodus.query.GetAll
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.UnaryNot
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.SwimlaneEntityAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.order.AttributeBasedSwimlanesOrder
import jetbrains.youtrack.agile.sprint.row.AttributeBasedSwimlane
import jetbrains.youtrack.agile.sprint.row.AttributeBasedSwimlanes
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.BoardSwimlanes
import jetbrains.youtrack.agile.sprint.row.OrphanRow
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.persistentEntityStore
import jetbrains.youtrack.persistent.XdIssue
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd

abstract class AttributeBasedSettingsLogic(override val settings: XdAttributeBasedSwimlaneSettings) : SwimlaneSettingsLogic {

    /**
     * Rebuilds the entity from a raw numeric id by pairing that id with the store's type id for
     * XdAttributeValue.
     */
    protected fun getAttributeValueById(swimlaneId: Long): XdAttributeValue {
        val typeId = persistentEntityStore.getEntityTypeId(XdAttributeValue.entityType)
        return DnqUtils.fromPersistentId(
            PersistentEntityId(typeId, swimlaneId)
        ).toXd()
    }

    override fun filterOrphans(issues: XdQuery<XdIssue>, sprint: XdSprint): XdQuery<XdIssue> {
        // The fold starts from all issues and wraps one And(Not(value), acc) per value. With
        // values A then B it yields And(Not(B), And(Not(A), GetAll)). With no values, every issue
        // is kept.
        return issues.query(settings.values.asIterable().fold(GetAll() as NodeBase) { acc, value ->
            And(UnaryNot(createFilterNode(value)), acc)
        })
    }

    abstract fun createFilterNode(value: XdAttributeValue): NodeBase


    override fun getRow(issue: XdIssue, sprint: XdSprint): BoardRow {
        // Only the first value of the filter field is compared, read with settings.parent.owner as
        // context; it is null when the field yields nothing.
        val fieldValue = settings.filterField.getValues(issue.entity, settings.parent.owner.entity, null)?.firstOrNull()?.fieldValue
        // Values are tried in query order, so when several match, the first one decides the
        // swimlane.
        return settings.values.asIterable().firstOrNull { it.matches(fieldValue) }
            ?.let { XodusDatabase.wrap(SwimlaneEntityAttributeValue::class.java, it.entity) }
            ?.let { AttributeBasedSwimlane(it, sprint) }
            ?: OrphanRow(sprint)
    }

    override fun getSwimlanes(board: Board): BoardSwimlanes = AttributeBasedSwimlanes(board)

    override fun getSwimlaneOrder(board: Board): EntitySortOrder<out BoardRow> = AttributeBasedSwimlanesOrder(board)

}
