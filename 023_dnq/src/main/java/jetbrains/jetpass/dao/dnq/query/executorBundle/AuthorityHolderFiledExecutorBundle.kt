package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.gap.filter.query.context.execute.ValuePattern
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.intersect

/**
 * Fields of users, groups, teams and services that ask who has access: "access(project: P,
 * with: R)" finds the project roles of a project and a role or permission, then the holders of
 * those roles.
 */
abstract class AuthorityHolderFiledExecutorBundle<XD : XdAuthorityHolder>(entityType: XdEntityType<out XD>) : XdFieldExecutorBundle<XD>(entityType) {

    /**
     * The project roles that give the role in the project, a role in the global project counting
     * for every project.
     */
    fun getProjectRoles(project: XdProject, role: XdRole): XdQuery<XdProjectRole> =
        project.getProjectRolesOfProjectOrGlobalProject(role.global) intersect role.getProjectRolesOfRole()

    /**
     * The project roles that give one of the permissions in the project.
     */
    fun getProjectRoles(project: XdProject, permissions: List<XdPermission>): XdQuery<XdProjectRole> =
        permissions.getAllRolesByProject(project)

    /**
     * Passes false where the role-based overload passes role.global.
     */
    fun getProjectRoles(project: XdProject): XdQuery<XdProjectRole> =
        project.getProjectRolesOfProjectOrGlobalProject(false)

    /**
     * Project roles of the role in any project.
     */
    fun getProjectRoles(role: XdRole): XdQuery<XdProjectRole> = role.getProjectRolesOfRole()

    /**
     * Project roles holding any of the permissions, in any project.
     */
    fun getProjectRoles(permissions: List<XdPermission>): XdQuery<XdProjectRole> = permissions.getProjectRolesOfPermissions()

    /**
     * A tuple of two fields whose project roles are turned into holders by toHolders.
     */
    fun <V, W> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        field2: Pair<String, ValuePattern<W>>,
        hidden: Boolean,
        toHolders: XdQuery<XdProjectRole>.() -> XdQuery<out XD>,
        fn: (V, W) -> XdQuery<XdProjectRole>
    ) = tuple(ACCESS, description, field1, field2, hidden) { v, w -> fn(v, w).toHolders() }

    /**
     * The one-field form of the access tuple, also registered under ACCESS.
     */
    fun <V> accessTuple(
        description: String,
        field1: Pair<String, ValuePattern<V>>,
        hidden: Boolean,
        toHolders: XdQuery<XdProjectRole>.() -> XdQuery<out XD>,
        fn: (V) -> XdQuery<XdProjectRole>
    ) = tuple(ACCESS, description, field1, hidden) { v -> fn(v).toHolders() }

    companion object {
        /**
         * Every access tuple uses this one field name, so "access" can take either one field or
         * two.
         */
        const val ACCESS = "access"
    }
}
