/*
 * Orders a query of project teams by their owning project's name by mapping the teams to distinct
 * projects, sorting those, then mapping each project back to its team.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.Sort
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.sortedBy

/**
 * The result is rebuilt from the sorted projects through mapDistinct, so each team appears at most
 * once.
 */
class SortTeamByProjectName : Sort<XdQuery<XdProjectTeam>> {
    // Sorts teams by the name of their owning project (ascending unless asc is false).
    override fun sort(input: XdQuery<XdProjectTeam>, asc: Boolean?): XdQuery<XdProjectTeam> =
            input
                    .mapDistinct(XdProjectTeam::project)
                    .sortedBy(XdProject::name, asc ?: true)
                    .mapDistinct(XdProject::team)
}
