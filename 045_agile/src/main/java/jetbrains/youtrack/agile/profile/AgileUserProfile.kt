package jetbrains.youtrack.agile.profile

import jetbrains.youtrack.agile.persistence.XdAgile
import jetbrains.youtrack.agile.persistence.XdAgileColumn
import jetbrains.youtrack.agile.persistence.XdAgileUserProfile
import jetbrains.youtrack.agile.persistence.XdAgileUserProfileSprint
import jetbrains.youtrack.agile.persistence.XdSprint
import jetbrains.youtrack.persistent.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

/** A user's choices on the boards: favourite boards, collapsed columns, the last visited board and sprints. */
class AgileUserProfile(val xdEntity: XdAgileUserProfile) {
    /**
     * The owner comes from the stored profile, which this object wraps.
     */
    val owner: XdUser get() = xdEntity.owner

    var lastVisitedAgile: XdAgile?
        get() = xdEntity.lastVisitedAgile
        set(value) {
            xdEntity.lastVisitedAgile = value
        }

    /** The last visited sprint of each board. */
    val visitedSprints: XdQuery<XdSprint> get() = xdEntity.visitedSprints.mapDistinct(XdAgileUserProfileSprint::sprint)

    val collapsedColumns: XdQuery<XdAgileColumn> get() = xdEntity.collapsedColumns

    val favoriteAgileBoards: XdQuery<XdAgile> get() = xdEntity.favoriteAgiles

    fun setFavoriteAgileBoard(agile: XdAgile, favorite: Boolean) {
        if (favorite) xdEntity.favoriteAgiles.add(agile) else xdEntity.favoriteAgiles.remove(agile)
    }

    fun setCollapsedColumn(column: XdAgileColumn, collapsed: Boolean) {
        if (collapsed) xdEntity.collapsedColumns.add(column) else xdEntity.collapsedColumns.remove(column)
    }

    /**
     * Read from the stored profile; null when the board has no visited sprint.
     */
    fun getLastVisitedSprint(agile: XdAgile): XdSprint? = xdEntity.getLastVisitedSprint(agile)

    /** Remembers the sprint as the last visited one of its board, and the board as the last visited board. */
    fun addLastVisitedSprint(sprint: XdSprint) {
        // At most one entry per board: an existing entry for the sprint's board is pointed at the
        // new sprint.
        val visited = xdEntity.visitedSprints.query(XdAgileUserProfileSprint::agile eq sprint.agile).firstOrNull()
        if (visited != null) {
            visited.sprint = sprint
        } else {
            xdEntity.visitedSprints.add(XdAgileUserProfileSprint.new(sprint))
        }
        // Also marks the board as last visited.
        lastVisitedAgile = sprint.agile
    }
}
