/*
 * Turns a query of project roles into a query of teams through toRelatedTeams, with the same body
 * as TeamFieldExecutorBundleAccessTuple1.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery

internal object TeamFieldExecutorBundleAccessTuple3 : (XdQuery<XdProjectRole>) -> XdQuery<XdProjectTeam> {
    override fun invoke(roles: XdQuery<XdProjectRole>): XdQuery<XdProjectTeam> {
      return roles.toRelatedTeams()
    }
  }
