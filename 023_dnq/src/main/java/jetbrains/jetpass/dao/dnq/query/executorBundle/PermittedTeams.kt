/*
 * Builds the team query that a list of permissions allows by handing checkPermission three inputs:
 * an empty team query, a query of all teams, and a TeamsForUser mapper bound to those permissions.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

import jetbrains.jetpass.dao.dnq.api.security.checkPermission

internal object PermittedTeams : (List<XdPermission>) -> XdQuery<XdProjectTeam> {

    /**
     * Which of the three inputs shapes the result is decided inside checkPermission; a new
     * TeamsForUser is built on every call.
     */
    override fun invoke(permissions: List<XdPermission>) =
        checkPermission(emptyQuery(XdProjectTeam), XdProjectTeam.all(), TeamsForUser(permissions))
}
