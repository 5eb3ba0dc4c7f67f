package jetbrains.jetpass.api.authority

import jetbrains.jetpass.api.security.Project

/**
 * A group of users; groups form a tree and may belong to a project.
 */
interface UserGroup : AuthorityHolder {
    val ownUsers: Iterable<User>
    val users: Iterable<User>
    /**
     * May be null, unlike the userCount of ProjectTeam.
     */
    val userCount: Int?
    val project: Project?
    val description: String?
    val iconUrl: String?
    val isAutoJoin: Boolean
    val isRequiredTwoFactorAuthentication: Boolean
    val isAllUsers: Boolean
    /**
     * Null for a group at the root of the tree.
     */
    val parent: UserGroup?
    val subgroups: Iterable<UserGroup>
    val teams: Iterable<ProjectTeam>
}
