/*
 * Maps any user group to an empty project team query; the group argument is ignored, so every
 * group yields no teams at all.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

internal object EmptyTeamsForGroup : (XdBaseUserGroup) -> XdQuery<XdProjectTeam> {

    override fun invoke(it: XdBaseUserGroup) = emptyQuery(XdProjectTeam)
}
