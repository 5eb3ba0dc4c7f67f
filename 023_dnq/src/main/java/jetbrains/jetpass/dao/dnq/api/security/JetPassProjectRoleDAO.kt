package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.ProjectRole
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassMutableDAO
import jetbrains.jetpass.dao.dnq.api.checkDeletable
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.teamsys.dnq.runtime.util.DnqUtils

/**
 * The roles that users, groups, teams and services have in projects. A role is given in a
 * project by whoever may update that project.
 */
open class JetPassProjectRoleDAO(container: JetPassDAOContainer) : JetPassMutableDAO<ProjectRole, XdProjectRole>(container) {

    override val entityType get() = XdProjectRole
    override val apiType get() = ProjectRole::class.java
    override val security = ProjectRoleSecurity()
    override val queryExecutor = QueryExecutor(XdProjectRole, security)

    override fun wrapEntity(xd: XdProjectRole): ProjectRole = JetPassProjectRole(xd, container)

    override fun resolveOrNull(id: String): XdProjectRole? = XdProjectRole.resolve(id)

    /**
     * Permission depends on the item's project; a missing or unresolvable project is passed on as
     * null.
     */
    override fun canCreate(item: ProjectRole?): Boolean =
        security.canCreate(item?.project?.let { it.resolveOrNull(container.jetPassProjectDAO) })

    /**
     * Here resolveRoleHolder always throws; only a subclass that supplies a holder can create
     * roles.
     */
    override fun createEntity(item: ProjectRole): XdProjectRole = persist(resolveRoleHolder(item), item)

    /**
     * Updates are ignored on purpose, so holder, role and project of an existing role stay as they
     * are.
     */
    override fun updateEntity(xd: XdProjectRole, item: ProjectRole) {
        // the holder, role and project of a given role do not change
    }

    /**
     * The holder the new role goes to; a role made through this DAO alone has none.
     */
    protected open fun resolveRoleHolder(item: ProjectRole): XdAuthorityHolder =
        throw EmptyFieldException(ProjectRole::class.java.simpleName, "holder")

    /**
     * Gives the holder the role of the item in the project of the item.
     */
    fun persist(holder: XdAuthorityHolder, item: ProjectRole): XdProjectRole {
        // Role and project must both exist; a missing one throws ItemNotFoundException before any
        // permission check.
        val role = item.role.resolveOrNull(container.jetPassRoleDAO)
            ?: throw ItemNotFoundException(item.role.javaClass.simpleName, item.role.id)
        val project = item.project.resolveOrNull(container.jetPassProjectDAO)
            ?: throw ItemNotFoundException(item.project.javaClass.simpleName, item.project.id)
        // The check is repeated here because doCreate calls persist without going through
        // canCreate.
        if (!security.canCreate(project)) {
            throw jetbrains.jetpass.dao.api.SecurityViolationException.restrictedOperation("CREATE", apiType, mapOf("project" to project.name))
        }
        return XdProjectRole.new(holder, role, project)
    }

    /**
     * Gives the holder the role in the project, within the caller's transaction.
     */
    fun doCreate(holder: XdAuthorityHolder, item: ProjectRole): ProjectRole {
        val xd = persist(holder, item)
        // The session is flushed so the new role is written inside the caller's transaction before
        // it is wrapped and returned.
        DnqUtils.getCurrentTransientSession().flush()
        return wrapEntity(xd)
    }

    /**
     * Takes the role away, within the caller's transaction.
     */
    fun doDelete(id: String) {
        resolve(id).checkDeletable(this).delete()
    }

    /**
     * Roles in a project are read by those who may read the project and changed by those who may
     * update it.
     */
    class ProjectRoleSecurity : JetPassSecurity<XdProjectRole>(
        BuiltinPermission.readProjectPermissionKey,
        BuiltinPermission.updateProjectPermissionKey
    ) {
        /**
         * && binds before ||, so this grants read permission in this role's project, or else the
         * type-wide read or update permission.
         */
        override fun canRead(xd: XdProjectRole?, full: Boolean): Boolean =
            xd != null && hasPermission(BuiltinPermission.readProjectPermissionKey, xd.project) || super.canRead(xd, full)

        /**
         * Updating or deleting a role needs the update permission in the role's project, the same
         * rule as creating one.
         */
        override fun canUpdate(xd: XdProjectRole?): Boolean = canCreate(xd?.project)

        override fun canDelete(xd: XdProjectRole?): Boolean = canCreate(xd?.project)

        fun canCreate(project: XdProject?): Boolean =
            hasPermission(BuiltinPermission.updateProjectPermissionKey, project)
    }
}
