/*
 * Returns the project teams whose groups include the given user group, as a one-argument function
 * object.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

internal object TeamFieldExecutorBundle6 : (XdBaseUserGroup) -> XdQuery<XdProjectTeam> {
    override fun invoke(`it`: XdBaseUserGroup): XdQuery<XdProjectTeam> {
      // Matches on the groups link of the team, not on its transitive user set.
      return XdProjectTeam.query(XdProjectTeam::groups contains `it`)
    }
  }
