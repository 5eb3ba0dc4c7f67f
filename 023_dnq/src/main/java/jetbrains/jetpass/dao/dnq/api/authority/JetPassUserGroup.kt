/*
 * Wraps a stored user group as an API `UserGroup`. Every property reads the entity inside
 * `transaction`. User, subgroup and team collections are wrapped through the DAOs of their own
 * types from the container. The group-level properties come from the entity's own fields, the
 * parent is exposed only when the principal can read it, and the icon URL comes from the shared
 * URL service.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.access.ProjectRoleSource
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.security.access.getProjectRoleSources
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.service.api.UrlDAO
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import kotlinx.dnq.query.size

/**
 * One URL service, looked up by bean name, shared by every group wrapper.
 */
private val urlDAO: UrlDAO by bean("urlDAO")

/**
 * A group of users, with its subgroups and the teams it is part of.
 */
class JetPassUserGroup(xd: XdBaseUserGroup, container: JetPassDAOContainer) : JetPassAuthorityHolder<XdBaseUserGroup>(xd, container), UserGroup {
    // Members added to this group directly.
    override val ownUsers: Iterable<User> get() = transaction { xd.users.toSequence(container.jetPassUserDAO) }
    // Includes the members reached through subgroups as well. `userCount` counts the same
    // transitive set.
    override val users: Iterable<User> get() = transaction { xd.transitiveUsers.toSequence(container.jetPassUserDAO) }
    override val userCount: Int? get() = transaction { xd.transitiveUsers.size() }
    // A group wrapped here never reports a project.
    override val project: Project? get() = null
    override val description: String? get() = transaction { xd.description }
    // The icon itself is not used; its presence only decides whether a URL is built from the
    // group's uuid. Without an icon the URL is null.
    override val iconUrl: String? get() = transaction { xd.icon?.let { urlDAO.getServiceRelativeUserGroupUri(xd.uuid) } }
    override val isAutoJoin: Boolean get() = transaction { xd.autoJoin }
    override val isRequiredTwoFactorAuthentication: Boolean get() = transaction { xd.requiredTwoFactorAuthentication }
    // Decided by the entity's type, not by any stored flag.
    override val isAllUsers: Boolean get() = transaction { xd is XdAllUsersGroup }
    override val parent: UserGroup?
        get() = transaction { (xd as? XdUserGroup)?.parentGroup?.wrapIfCanReadOrNull(container.jetPassUserGroupDAO) }
    override val subgroups: Iterable<UserGroup> get() = transaction { xd.subGroups.toSequence(container.jetPassUserGroupDAO) }
    override val teams: Iterable<ProjectTeam> get() = transaction { xd.teams.toSequence(container.jetPassProjectTeamDAO) }

    override val projectRoleSources: Map<XdProjectRole, List<ProjectRoleSource>>
        get() = xd.getProjectRoleSources(container)
}
