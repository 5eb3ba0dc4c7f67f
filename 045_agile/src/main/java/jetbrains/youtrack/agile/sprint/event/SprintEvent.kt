/*
 * Non-property event that records sprint links added to and removed from an issue on one board.
 * The member name is the member, then "$", then the board entity's id, or nothing after "$" when
 * agile is null.
 */
package jetbrains.youtrack.agile.sprint.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.NonPropertyEvent

class SprintEvent(pEvent: XdAbstractEvent, val agile: Entity?, private val member: String) : NonPropertyEvent(pEvent) {
    companion object {
        private const val DELIMITER: String = "$"
    }

    /**
     * Callers fill these mutable lists, which are exposed as the event's link lists.
     */
    var added: MutableList<Entity> = ArrayList<Entity>()
    var removed: MutableList<Entity> = ArrayList<Entity>()

    override val memberName: String get() = member + DELIMITER + (agile?.id ?: "")

    override val removedLinks: List<Entity> get() = removed

    override val addedLinks: List<Entity> get() = added
}
