/*
 * Supplies a parameterless query over project teams as an object implementing the Kotlin function
 * type, so callers can invoke it directly.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.ne
import kotlinx.dnq.query.query

internal object TeamFieldExecutorBundle25 : () -> XdQuery<XdProjectTeam> {
    /**
     * Filters projects by a non-null icon, then maps each project to its team, and mapDistinct
     * drops repeated teams from the result.
     */
    override fun invoke(): XdQuery<XdProjectTeam> {
      // Teams of all projects that have an icon
      return XdProject.query(XdProject::icon ne null).mapDistinct(
          XdProject::team
      )
    }
  }
