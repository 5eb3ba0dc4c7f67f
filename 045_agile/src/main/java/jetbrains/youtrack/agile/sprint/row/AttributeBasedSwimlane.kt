/*
 * Represents one board row defined by a swimlane attribute value, and delegates its id, name,
 * entity, local id, issue filtering and project matching to that value. These members assert the
 * value is non-null, so they throw on a row whose value is still null. All public constructors
 * route through the internal three-argument one. updateFrom replaces the value only when the other
 * row provides one.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.settings.SwimlaneAttributeValue
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

open class AttributeBasedSwimlane : BoardRow {

    internal var _value: SwimlaneAttributeValue?

    override val id: String
        get() = _value!!.id

    override val name: String
        get() = _value!!.name!!

    /**
     * Leaves the value null, so delegated members throw until updateFrom assigns one.
     */
    constructor() : this(null, null, null) {}

    /**
     * The sprint comes from the board and is null when the board has no sprint.
     */
    constructor(value: SwimlaneAttributeValue, board: Board) : this(value, board.sprint?.xdEntity, board) {}

    internal constructor(_value: SwimlaneAttributeValue?, sprint: XdSprint?, board: Board?) : super(sprint, board) {
        this._value = _value
    }

    internal constructor(value: SwimlaneAttributeValue, sprint: XdSprint) : this(value, sprint, null) {}

    open val value: SwimlaneAttributeValue?
        get() = _value

    override fun getWrappedEntity(): jetbrains.exodus.entitystore.Entity? {
        return value!!.wrappedEntity
    }

    override fun getEntityLocalId(): Long {
        return value!!.entityLocalId
    }

    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> {
        return value!!.filterIssues(issues)
    }

    override fun updateFrom(that: jetbrains.gap.resource.Entity) {
        super.updateFrom(that)

        val that = that as AttributeBasedSwimlane
        if (that.provides(AttributeBasedSwimlane::value)) {
            // A provided but null value clears _value; otherwise the result of doFind on the other
            // row's value is stored.
            _value = that.value?.doFind()
        }
    }

    override fun matchesProject(project: XdProject): Boolean = value!!.matchesProject(project)
}
