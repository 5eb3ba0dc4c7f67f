/*
 * Declares, for project-role entities, which fields are primary and identity, how they sort, and
 * which named filters turn a query value into a project-role query. Everything is registered in
 * the init block, so it is in place once the Spring component is constructed. Each filter maps a
 * user, group, project, role or permission to the matching project roles.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.None
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.or
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
class ProjectRoleFieldExecutorBundle : XdFieldExecutorBundle<XdProjectRole>(XdProjectRole) {
    init {
        primaryFields.addAll(listOf(
                "project",
                "role"
        ))
        identityFields.addAll(listOf(
                "id"
        ))
        // Sorting on a link field goes through the linked entity's name rather than the entity
        // itself.
        sort(XdProjectRole::project, XdProject::name)
        sort(XdProjectRole::role, XdRole::name)
        queryUUID(XdProjectRole, "Role in project")
        // Roles granted in the global project apply to every project as well
        query("project", QValue.project, "Project roles granted for the given project") { project: XdProject ->
            val global = XdRoots.globalProject
            // Folding from None builds one OR tree: for project P it becomes None or (project eq
            // P) or (project eq global). If P is the global project, the same condition appears
            // twice, which matches the same roles.
            XdProjectRole.query(listOf(project, global).fold<XdEntity, NodeBase>(None) { tree, e ->
                tree or (XdProjectRole::project eq e)
            })
        }
        queryLinkEquals(XdProjectRole::role, QValue.role, "Project roles granted with the given role")
        // Used as a boolean flag, the team filter always yields an empty query, so it matches no
        // project roles.
        queryIs("team", "Project roles with team roles", true) {
            XdProjectRole.emptyQuery()
        }
        query("permission", QValue.permission,
                "Project roles granted with the given permission") { permissions: List<XdPermission> ->
            permissions.getProjectRolesOfPermissions()
        }
        query("user", QValue.user, "Project roles owned by the given user") { user: XdBaseUser ->
            user.roles
        }
        query("group", QValue.group, "Project roles owned by the given group") { group: XdBaseUserGroup ->
            group.roles
        }
        // The team key is also registered here with a project value, returning the roles held by
        // that project's team.
        query("team", QValue.project, "Project roles owned by the given project team") { project: XdProject ->
            project.team.roles
        }
    }
}
