/*
 * Supplies, on each call, a query over every stored project team, with no filtering.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery

internal object AllTeams : () -> XdQuery<XdProjectTeam> {

    override fun invoke() = XdProjectTeam.all()
}
