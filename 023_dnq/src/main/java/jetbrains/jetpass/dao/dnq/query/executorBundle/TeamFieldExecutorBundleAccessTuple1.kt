/*
 * Turns a query of project roles into a query of teams by delegating to toRelatedTeams, so this
 * object adds no filtering of its own.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery

internal object TeamFieldExecutorBundleAccessTuple1 : (XdQuery<XdProjectRole>) -> XdQuery<XdProjectTeam> {
    override fun invoke(roles: XdQuery<XdProjectRole>): XdQuery<XdProjectTeam> {
      return roles.toRelatedTeams()
    }
  }
