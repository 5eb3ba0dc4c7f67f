/*
 * Selects the project teams whose groups link includes the given user group.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

internal object TeamsContainingGroup : (XdBaseUserGroup) -> XdQuery<XdProjectTeam> {

    /**
     * Each team that holds the group appears once; a group that belongs to no team gives an empty
     * query.
     */
    override fun invoke(it: XdBaseUserGroup) = XdProjectTeam
        .query(teamGroupsRef contains it)
}
