/*
 * Maps any project to an empty project team query; the project argument is ignored, so every
 * project yields no teams at all.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery

internal object EmptyTeamsForProject : (XdProject) -> XdQuery<XdProjectTeam> {

    override fun invoke(it: XdProject) = emptyQuery(XdProjectTeam)
}
