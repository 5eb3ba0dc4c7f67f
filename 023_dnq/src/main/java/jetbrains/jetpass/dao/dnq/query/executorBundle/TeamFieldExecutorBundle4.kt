/*
 * Finds every project team whose transitive user set contains the given user, as a one-argument
 * function object.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.query

internal object TeamFieldExecutorBundle4 : (XdBaseUser) -> XdQuery<XdProjectTeam> {
    override fun invoke(`it`: XdBaseUser): XdQuery<XdProjectTeam> {
      // Returns a query rather than a list, so the caller decides how to iterate or narrow it.
      return XdProjectTeam.query(XdProjectTeam::transitiveUsers contains `it`)
    }
  }
