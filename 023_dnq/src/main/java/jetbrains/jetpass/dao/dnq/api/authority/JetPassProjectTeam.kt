/*
 * Presents a stored project team as the ProjectTeam API. Each getter reads the entity inside a
 * transaction, except projectRoleSources, which calls getProjectRoleSources directly. The users
 * getter wraps each transitive user as an inner JetPassProjectTeamMember. Because that class is
 * inner, each member can check its link to this team: which team groups reach it, and whether it
 * is a direct user.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.ProjectTeamMember
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.security.access.getProjectRoleSources
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.size
import kotlinx.dnq.query.contains
import kotlinx.dnq.query.intersect

class JetPassProjectTeam(
    xd: XdProjectTeam,
    container: JetPassDAOContainer
) : JetPassAuthorityHolder<XdProjectTeam>(xd, container), ProjectTeam {
    override val groups: Sequence<UserGroup>
        get() = transaction { xd.groups.toSequence(container.jetPassUserGroupDAO) }
    override val ownUsers: Sequence<User>
        get() = transaction { xd.users.toSequence(container.userDAO) }
    /**
     * Each entity from transitiveUsers becomes a JetPassProjectTeamMember bound to this team, and
     * queryExecutor and security come from the user DAO.
     */
    override val users: Sequence<JetPassProjectTeamMember>
        get() = transaction { _ ->
            with(container.userDAO) {
                xd.transitiveUsers.toSequence(queryExecutor, security) {
                    JetPassProjectTeamMember(it) }
            }
        }
    /**
     * Counts transitiveUsers in the query rather than ownUsers, so it follows the users getter's
     * source.
     */
    override val userCount: Int
        get() = transaction { xd.transitiveUsers.size() }
    override val project: Project?
        get() = transaction { xd.project.wrapIfCanReadOrNull(container.projectDAO) }
    /**
     * Unlike the other getters here, this one opens no transaction of its own.
     */
    override val projectRoleSources: Map<XdProjectRole, List<ProjectRoleSource>>
        get() = xd.getProjectRoleSources(container)
    override fun toString(): String = transaction { "team:${xd.project.name}" }

    /**
     * Provides details for the relations between team and member, i.e. team group membership
     */
    inner class JetPassProjectTeamMember(xdUser: XdBaseUser) : JetPassUser(xdUser, container), ProjectTeamMember {
        override val teamGroups: Sequence<UserGroup>
            get() = transaction {
                (xd.transitiveGroups intersect this@JetPassProjectTeam.xd.groups)
                    .toSequence(container.jetPassUserGroupDAO)
            }
        override val isTeamOwnUser: Boolean
            get() = transaction { this@JetPassProjectTeam.xd.users.contains(xd) }
    }
}
