package jetbrains.jetpass.dao.dnq.api.security.access

import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.plus
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.union

/**
 * Get project role sources of designated user.
 * @return project roles of this user (own, through groups including the all users group, and through teams) mapped to their sources.
 */
fun XdBaseUser.getProjectRoleSources(container: JetPassDAOContainer): Map<XdProjectRole, List<ProjectRoleSource>> = getProjectRoleSources(
        this,
        { groups + XdAllUsersGroup.instance },
        false,
        { teams },
        container
)

/**
 * Get project role sources of designated group.
 * @return project roles of this group (own, through the parent group and its ancestors, and through teams) mapped to their sources.
 */
fun XdBaseUserGroup.getProjectRoleSources(container: JetPassDAOContainer): Map<XdProjectRole, List<ProjectRoleSource>> = getProjectRoleSources(
        this,
        { XdBaseUserGroup.queryOf(parentGroup) },
        true,
        { teams },
        container
)

/**
 * Get project role sources of designated team.
 * @return own project roles of this team mapped to their source.
 */
fun XdProjectTeam.getProjectRoleSources(container: JetPassDAOContainer): Map<XdProjectRole, List<ProjectRoleSource>> = getProjectRoleSources(
        this,
        { XdBaseUserGroup.emptyQuery() },
        false,
        { XdProjectTeam.emptyQuery() },
        container
)

/**
 * The result keeps the first-seen order of roles. A role granted by several paths lists each
 * source, own roles first, then groups, then teams.
 */
private fun getProjectRoleSources(
        receiver: XdAuthorityHolder,
        getGroups: () -> XdQuery<XdBaseUserGroup>,
        sourceAllUserGroupFromGroup: Boolean,
        getTeams: () -> XdQuery<XdProjectTeam>,
        container: JetPassDAOContainer
): MutableMap<XdProjectRole, MutableList<ProjectRoleSource>> {
    // Linked map so role order follows the order sources are added.
    val sources = LinkedHashMap<XdProjectRole, MutableList<ProjectRoleSource>>()
    sources.addProjectRoles(receiver.roles, JetPassOwnProjectRoleSource)
    // Only groups the current principal may see contribute roles, so the result depends on who
    // asks.
    for (xdGroup in container.jetPassUserGroupDAO.security.filter(getGroups()).asSequence()) {
        // For users, roles of the all users group are dropped from each group's ancestors. That
        // group is already iterated on its own, so this keeps it from being credited to every
        // group. Group receivers keep it.
        sources.addProjectRoles(
                (if (sourceAllUserGroupFromGroup) xdGroup.parentAuthorityHolders else xdGroup.parentAuthorityHolders - XdAllUsersGroup.instance).plus(xdGroup).fold(XdProjectRole.emptyQuery()) { acc, it -> acc.union(it.roles) },
                JetPassGroupProjectRoleSource(xdGroup, container)
        )
    }
    // Teams are filtered by visibility the same way, and each contributes its transitive roles.
    for (xdTeam in container.jetPassProjectTeamDAO.security.filter(getTeams()).asSequence()) {
        sources.addProjectRoles(
                xdTeam.transitiveProjectRoles,
                JetPassTeamProjectRoleSource(xdTeam, container)
        )
    }
    return sources
}

private fun MutableMap<XdProjectRole, MutableList<ProjectRoleSource>>.addProjectRoles(
        xdProjectRoles: XdQuery<XdProjectRole>,
        source: ProjectRoleSource
) = xdProjectRoles.asSequence().forEach {
    // Most roles have a single source, so the list starts at capacity 1.
    getOrPut(it) { ArrayList(1) }.add(source)
}
