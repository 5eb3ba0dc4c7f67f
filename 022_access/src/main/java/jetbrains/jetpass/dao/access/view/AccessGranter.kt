/*
 * Works out whether a user, group or service already has a role or permission in a project, and
 * which ways of granting it the current caller may offer. The answer to "has access" comes from
 * the permission cache. The options come from DAO queries, and each one is kept only if the DAO
 * security checks allow the caller to carry it out. Users can be offered existing groups, a new
 * group, or a direct role. Groups and services are only offered direct roles. A permission request
 * is turned into every role that contains that permission.
 */
package jetbrains.jetpass.dao.access.view

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject

@Suppress("TooManyFunctions")
class AccessGranter(
    val daoContainer: JetPassDAOContainer,
    val permissionCache: PermissionCache
) {
    /**
     * Group options are listed before direct role grants, so callers see group-based suggestions
     * first.
     */
    fun forUser(user: User, project: Project, role: Role): OptionList = OptionList(
        hasAccessAlready = permissionCache.user(user.id)
            .toProject(project.id)
            .withRole(role.id)
            .canAccess(),
        options = (user.getGroupOptions(project, role) + (user as AuthorityHolder).getGrantRoleOptions(project, role)).toList()
    )

    fun forUser(user: User, project: Project, permission: Permission): OptionList = OptionList(
        hasAccessAlready = permissionCache.user(user.id)
            .toProject(project.id)
            .withPermission(permission.id)
            .canAccess(),
        options = (user.getGroupOptions(project, permission) +
                (user as AuthorityHolder).getGrantRoleOptions(project, permission)).toList()
    )

    /**
     * Groups and services are never offered group membership; they only get direct role grants.
     */
    fun forGroup(group: UserGroup, project: Project, role: Role): OptionList = OptionList(
        hasAccessAlready = permissionCache.group(group.id)
            .toProject(project.id)
            .withRole(role.id)
            .canAccess(),
        options = (group as AuthorityHolder).getGrantRoleOptions(project, role).toList()
    )

    fun forGroup(group: UserGroup, project: Project, permission: Permission): OptionList = OptionList(
        hasAccessAlready = permissionCache.group(group.id)
            .toProject(project.id)
            .withPermission(permission.id)
            .canAccess(),
        options = (group as AuthorityHolder).getGrantRoleOptions(project, permission).toList()
    )

    fun forService(service: Service, project: Project, role: Role): OptionList = OptionList(
        hasAccessAlready = permissionCache.service(service.id)
            .toProject(project.id)
            .withRole(role.id)
            .canAccess(),
        options = (service as AuthorityHolder).getGrantRoleOptions(project, role).toList()
    )

    fun forService(service: Service, project: Project, permission: Permission): OptionList = OptionList(
        hasAccessAlready = permissionCache.service(service.id)
            .toProject(project.id)
            .withPermission(permission.id)
            .canAccess(),
        options = (service as AuthorityHolder).getGrantRoleOptions(project, permission).toList()
    )

    /**
     * The query asks for groups with access in the project, leaving out those matched by this
     * user's id. Only groups the caller may update are kept.
     */
    private fun User.getGroupOptions(project: Project, permission: Permission): Sequence<AccessGrantOption> {
        val groupsWithAccessQuery =
            "access(project: {${project.id}}, with: {${permission.id}}) and not user: {${this.id}}"
        return daoContainer.userGroupDAO.getAllItems()
            .query(groupsWithAccessQuery).asSequence()
            .mapNotNull { createAddGroupOption(it) }.toList().asSequence()
            .let { if (!it.any()) rolesContainingPermission(permission).mapNotNull { role -> createNewGroupOption(project, role) } else it }
    }

    private fun User.getGroupOptions(project: Project, role: Role): Sequence<AccessGrantOption> {
        val groupsWithRoleQuery = "access(project: {${project.id}}, with: {${role.id}}) and not user: {${this.id}}"
        return daoContainer.userGroupDAO.getAllItems()
            .query(groupsWithRoleQuery).asSequence()
            .mapNotNull { createAddGroupOption(it) }.toList().asSequence()
            .let { if (!it.any()) sequenceOf(createNewGroupOption(project, role)).filterNotNull() else it }
    }

    /**
     * Creating a new group needs two rights in the resolved project: creating groups and creating
     * project roles. xdProject may be null and is passed on as it is.
     */
    private fun createNewGroupOption(project: Project, role: Role): AccessGrantOption? {
        val xdProject = project.resolveOrNull(daoContainer.jetPassProjectDAO)
        return if (daoContainer.jetPassUserGroupDAO.security.canCreate(xdProject)
            && daoContainer.jetPassProjectRoleDAO.security.canCreate(xdProject)
        )
            AddNewGroupOption(createUniqueGroupName(project, role), project, role)
        else null
    }

    /**
     * Adds a number until the name is not taken. For project "Alpha" and role "Tester", it tries
     * "Alpha Testers", then "Alpha Testers 1", then "Alpha Testers 2". The name is only checked,
     * not reserved.
     */
    private fun createUniqueGroupName(project: Project, role: Role): String {
        var groupName: String
        var attempt: Int

        groupName = "${project.name} ${role.name}s"
        attempt = 1

        while (daoContainer.userGroupDAO.getFirstByName(groupName) != null) {
            groupName = "${project.name} ${role.name}s $attempt"
            attempt++
        }

        return groupName
    }

    /**
     * A group is only offered if it resolves to a stored entity and the caller may update it.
     */
    private fun createAddGroupOption(userGroup: UserGroup): AccessGrantOption? {
        val groupDAO = daoContainer.jetPassUserGroupDAO
        val xdGroup = groupDAO.resolveOrNull(userGroup)
        return if (xdGroup != null && groupDAO.security.canUpdate(xdGroup))
            AddGroupOption(userGroup)
        else null
    }

    private fun AuthorityHolder.getGrantRoleOptions(
        project: Project,
        permission: Permission
    ): Sequence<AccessGrantOption> {
        // Each role containing the permission is offered separately. Roles the holder already has
        // in this project are skipped.
        return rolesContainingPermission(permission)
            .flatMap { getGrantRoleOptions(project, it) }
    }

    private fun AuthorityHolder.getGrantRoleOptions(project: Project, role: Role): Sequence<AccessGrantOption> {
        // the role is only offered when the holder doesn't have it in this project yet
        return if (projectRoles.none { it.project.id == project.id && it.role.id == role.id })
            // createGrantRoleOption gives null when the caller cannot create project roles, and
            // filterNotNull then leaves an empty sequence.
            sequenceOf(createGrantRoleOption(project, role)).filterNotNull()
        else emptySequence()
    }

    private fun createGrantRoleOption(project: Project, role: Role): AccessGrantOption? {
        val xdProject = project.resolveOrNull(daoContainer.jetPassProjectDAO)
        return if (daoContainer.jetPassProjectRoleDAO.security.canCreate(xdProject))
            GrantRoleOption(project, role)
        else null
    }

    /**
     * This returns every role whose query matches the permission id. It is used both for direct
     * grants and for new-group suggestions.
     */
    private fun rolesContainingPermission(permission: Permission) =
        daoContainer.roleDAO.getAllItems().query("permission: {${permission.id}}").asSequence()

    /**
     * hasAccessAlready is computed separately from options, so options can be non-empty even when
     * access already exists.
     */
    class OptionList(val hasAccessAlready: Boolean, val options: List<AccessGrantOption>)
}
