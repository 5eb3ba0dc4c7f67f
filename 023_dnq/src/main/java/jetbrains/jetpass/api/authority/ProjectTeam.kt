package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.security.Project

/**
 * The team of a project: its own users plus the users of its groups.
 */
interface ProjectTeam : AuthorityHolder {
    val groups: Iterable<UserGroup>
    val ownUsers: Iterable<User>
    val users: Iterable<ProjectTeamMember>
    /**
     * The count covers users of the groups as well, not only ownUsers.
     */
    val userCount: Int
    val project: Project?
}
