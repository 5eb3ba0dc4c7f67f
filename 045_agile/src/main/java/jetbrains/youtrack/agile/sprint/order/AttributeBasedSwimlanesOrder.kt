/*
 * Reorders a sprint's swimlanes from a new list sent by a client. The current rows are the board's
 * swimlanes minus the orphan row. The given ids are matched to those rows, and each matched row is
 * moved in turn so that it lands right after the row placed before it. Setting the rows one after
 * another like this rebuilds the whole order.
 */
package jetbrains.youtrack.agile.sprint.order

import jetbrains.charisma.persistent.sortOrder.EntitySortOrder
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.agile.persistence.moveSwimlane
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.agile.sprint.row.BoardRow
import jetbrains.youtrack.agile.sprint.row.OrphanRow

/** The order of a sprint's value swimlanes; a new order given puts each swimlane after the one before it. */
class AttributeBasedSwimlanesOrder(private val board: Board) : EntitySortOrder<BoardRow>() {
    override val orderedItems: List<BoardRow> get() = board.swimlanes.filter { it !is OrphanRow }

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // If the incoming entity carries no orderedItems, only the base update applies and no
        // swimlane is moved.
        if (!that.provides(EntitySortOrder<BoardRow>::orderedItems)) return
        val ids = (that as EntitySortOrder<*>).orderedItems.map { it.id }
        val rows = orderedItems.associateBy { it.id }
        // The board must have a sprint here; the !! throws on a board without one.
        val sprint = board.sprint!!.xdEntity
        var previous: BoardRow? = null
        // Ids that match no current row are dropped, and the first matched row goes with a null
        // predecessor. Example: for ids [c, x, a], c is moved with null, x is skipped, and a is
        // moved after c.
        ids.mapNotNull { rows[it] }.forEach { row ->
            sprint.moveSwimlane(row.entityLocalId, previous?.entityLocalId)
            previous = row
        }
    }
}
