/*
 * The catch-all row of a sprint board. Every instance has the fixed id "orphans" and carries the
 * no-swimlane local id. Which issues fall into it is left to the board's swimlane settings logic
 * for the sprint. The row wraps no entity.
 */
package jetbrains.youtrack.agile.sprint.row

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.agile.persistence.swimlane.XdSwimlaneSettings
import jetbrains.youtrack.agile.sprint.Board
import jetbrains.youtrack.persistent.XdIssue
import jetbrains.youtrack.persistent.XdProject
import kotlinx.dnq.query.XdQuery

/** The row of the sprint's issues that are in no swimlane (all of them on a board without swimlanes). */
open class OrphanRow(sprint: XdSprint?, board: Board?) : BoardRow(sprint, board) {
    constructor(sprint: XdSprint) : this(sprint, null)

    /**
     * The sprint is taken from the board and may be null when the board has no sprint.
     */
    constructor(board: Board) : this(board.sprint?.xdEntity, board)

    /**
     * All orphan rows share this one id, which is why ordering code can skip the row by its type.
     */
    override val id: String get() = "orphans"

    override val name: String get() = "Uncategorized Cards"

    override fun getWrappedEntity(): Entity? = null

    override fun getEntityLocalId(): Long = XdSwimlaneSettings.NO_SWIMLANE_ID

    /**
     * This needs a sprint; a row built from a board without one throws here.
     */
    override fun filterIssues(issues: XdQuery<XdIssue>): XdQuery<XdIssue> = sprint!!.agile.swimlaneSettingsLogic.filterOrphans(issues, sprint)

    override fun matchesProject(project: XdProject): Boolean = true
}
