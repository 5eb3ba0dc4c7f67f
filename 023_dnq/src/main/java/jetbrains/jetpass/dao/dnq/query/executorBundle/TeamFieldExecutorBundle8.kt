/*
 * Looks up the teams linked to a given project by equality on the team's project link, exposed as
 * a one-argument function object.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

internal object TeamFieldExecutorBundle8 : (XdProject) -> XdQuery<XdProjectTeam> {
    override fun invoke(`it`: XdProject): XdQuery<XdProjectTeam> {
      // An empty query results when no team references the project.
      return XdProjectTeam.query(XdProjectTeam::project eq `it`)
    }
  }
