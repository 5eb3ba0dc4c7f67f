/*
 * Produces a team query built from the single team of the global project instance.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.queryOf

internal object TeamFieldExecutorBundle9 : () -> XdQuery<XdProjectTeam> {
    override fun invoke(): XdQuery<XdProjectTeam> {
      // queryOf wraps the already loaded team in a query, so callers expecting a query can take
      // it.
      return XdProjectTeam.queryOf(XdGlobalProject.instance.team)
    }
  }
