/*
 * Supplies an empty project team query, so a caller that needs a team query can get one that
 * matches nothing.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

internal object EmptyTeamQuery : () -> XdQuery<XdProjectTeam> {

    override fun invoke() = emptyQuery(XdProjectTeam)
}
