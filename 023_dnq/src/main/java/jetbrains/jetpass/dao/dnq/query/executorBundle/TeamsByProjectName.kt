/*
 * Finds the teams of the projects whose name equals the given string, by filtering all projects on
 * name and mapping each match to its team.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object TeamsByProjectName : (String) -> XdQuery<XdProjectTeam> {

    /**
     * A name that no project has gives an empty query, and mapDistinct keeps each team only once.
     */
    override fun invoke(it: String) = XdProject.all()
        .query(XdProject::name eq it)
        .mapDistinct(projectTeamRef)
}
