/*
 * Computes the teams a user reaches through roles that carry the given permissions. The user's
 * transitive project roles are intersected with the project roles of those permissions, and the
 * surviving roles are mapped to distinct projects. Those projects are then mapped to their teams.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.mapDistinct

internal class TeamsForUser(

    private val permissions: List<XdPermission>

) : (XdBaseUser) -> XdQuery<XdProjectTeam> {

    override fun invoke(xdUser: XdBaseUser)
        = xdUser.transitiveProjectRoles
        .intersect(permissions.getProjectRolesOfPermissions())
        .mapDistinct(roleProjectRef)
        .let { projects ->
            if (projects.contains(XdGlobalProject.getInstance())) {
                // A matching role on the global project yields every team, not only the global
                // project's own team.
                XdProjectTeam.all()
            } else {
                // Otherwise each reached project adds its team once, and a user with no matching
                // role gets an empty query.
                projects.mapDistinct(projectTeamRef)
            }
        }
}
