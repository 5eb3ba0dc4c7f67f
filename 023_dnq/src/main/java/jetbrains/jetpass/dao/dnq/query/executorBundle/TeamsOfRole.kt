/*
 * Finds the teams that hold the given role in some project. Project roles that have that role are
 * mapped to their distinct holders, and only the holders that are project teams are kept.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query

internal object TeamsOfRole : (XdRole) -> XdQuery<XdProjectTeam> {

    /**
     * Holders of any other kind are dropped by filterIsInstance, so a role held only by non-team
     * holders gives an empty query.
     */
    override fun invoke(role: XdRole) = XdProjectRole
        .query(roleOfProjectRole eq role)
        .mapDistinct(holderOfProjectRole)
        .filterIsInstance(XdProjectTeam)
}
