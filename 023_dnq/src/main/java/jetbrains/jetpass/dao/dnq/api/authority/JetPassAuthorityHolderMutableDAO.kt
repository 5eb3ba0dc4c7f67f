/*
 * Adds role and permission operations to a named mutable DAO for authority holders. Role changes
 * run in a DAO transaction and go through the project role DAO. Permission checks go to a shared
 * PermissionCache, using a query each subclass builds. updateEntity merges an item's roles into
 * the entity through a private updater that attaches newly created roles to that entity.
 */
package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.authority.AuthorityHolderDAO
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.JetPassUpdatable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.merge
import jetbrains.jetpass.dao.dnq.api.security.JetPassProjectRoleDAO
import jetbrains.jetpass.spring.SpringUtils
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

/**
 * Resolved through a Spring bean delegate at file level, so every instance of every subclass uses
 * the same cache.
 */
private val permissionCache by SpringUtils.bean<PermissionCache>()

abstract class JetPassAuthorityHolderMutableDAO<T : AuthorityHolder, XD : XdAuthorityHolder>(container: JetPassDAOContainer) : JetPassNamedMutableDAO<T, XD>(container), AuthorityHolderDAO<T> {

    private val projectRoleDAO: JetPassProjectRoleDAO get() = container.jetPassProjectRoleDAO

    open fun addRole(authorityHolderId: String, projectRole: ProjectRole): ProjectRole {
        return container.daoTransaction<ProjectRole> {
            projectRoleDAO.doCreate(resolve(authorityHolderId, true), projectRole)
        }
    }

    open fun removeRole(authorityHolderID: String, projectRoleID: String) {
        container.daoTransaction {
            // The holder is resolved before the delete in the same transaction, so if resolve
            // throws, the delete does not run; the role itself is then deleted by its ID alone.
            resolve(authorityHolderID, true)
            projectRoleDAO.doDelete(projectRoleID)
        }
    }

    open fun hasPermission(authorityHolderId: String, permission: Permission?, resource: Resource?): Boolean {
        return permissionCache.hasPermission(getPermissionQuery(authorityHolderId), permission, resource)
    }

    open fun hasPermission(authorityHolderId: String, permission: Permission?, project: Project?): Boolean {
        return permissionCache.hasPermission(getPermissionQuery(authorityHolderId), permission, project)
    }

    abstract fun getPermissionQuery(authorityHolderId: String): PermissionQuery

    override fun updateEntity(xd: XD, item: T) {
        // A fresh updater per call is bound to this entity, so roles created during the merge are
        // persisted under xd.
        val projectRoleUpdater = ProjectRoleUpdater(xd, container)
        xd.roles.merge(projectRoleUpdater, item.projectRoles)
    }

    private class ProjectRoleUpdater(private val roleHolder: XdAuthorityHolder, container: JetPassDAOContainer) : JetPassProjectRoleDAO(container), JetPassUpdatable<ProjectRole, XdProjectRole> {

        /**
         * Left empty, so roles that already match are kept as they are.
         */
        override fun updateEntity(xd: XdProjectRole, item: ProjectRole) {
        }

        override fun createEntity(item: ProjectRole): XdProjectRole {
            return super.persist(roleHolder, item)
        }

        /**
         * Always returns the holder given at construction, whatever the item refers to.
         */
        override fun resolveRoleHolder(item: ProjectRole): XdAuthorityHolder {
            return roleHolder
        }
    }
}
