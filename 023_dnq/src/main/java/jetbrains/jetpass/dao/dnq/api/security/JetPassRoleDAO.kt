/*
 * Maps stored roles to the Role API, keyed by "key". Reads are gated by the read-role permission,
 * changes by update-role and creation by create-role. Beyond the base create and update, it edits
 * a role's permission set one permission or one service at a time, merges several roles into one,
 * and resets a service's share of a role from that service's default role. Each of these extra
 * operations runs in its own daoTransaction.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.security.RoleDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdMergeAction
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

/**
 * Roles: named sets of permissions that are given to users, groups, teams and services in
 * projects.
 */
open class JetPassRoleDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<Role, XdRole>(container), RoleDAO {

    override val entityType get() = XdRole
    override val apiType get() = Role::class.java
    override val security = JetPassSecurity<XdRole>(BuiltinPermission.readRolePermissionKey, BuiltinPermission.updateRolePermissionKey)
    override val queryExecutor = QueryExecutor(XdRole, security)

    override val keyFields: Map<String, (Role) -> Any?>
        get() = mapOf("key" to { role: Role -> role.key })

    override fun wrapEntity(xd: XdRole): Role = JetPassRole(xd, container)

    override fun resolveOrNull(id: String): XdRole? = XdRole.resolve(id)

    /**
     * A role is also found by its key.
     */
    override fun resolveOrNull(item: Role): XdRole? =
        super.resolveOrNull(item) ?: item.key?.let { key -> XdRole.query(XdRole::key eq key).firstOrNull() }

    override fun canCreate(item: Role?): Boolean = hasPermission(BuiltinPermission.createRolePermissionKey)

    override fun createEntity(item: Role): XdRole {
        // A null key throws, and the name falls back to the key.
        val key = item.key ?: throw EmptyFieldException(Role::class.java.simpleName, "key")
        return XdRole.new(key, item.name ?: key)
    }

    override fun updateEntity(xd: XdRole, item: Role) {
        item.key?.let { if (xd.key != it) xd.key = it }
        item.name?.let { if (xd.name != it) xd.name = it }
        // A null permissions list leaves the set alone; any non-null one replaces it whole, so an
        // empty list removes every permission.
        item.permissions?.let { permissions ->
            val resolved = permissions.map { permission ->
                permission.resolveOrNull(container.jetPassPermissionDAO)
                    ?: throw ItemNotFoundException(permission.javaClass.simpleName, permission.id ?: permission.key)
            }
            // Every permission was resolved above before this clear, so one unknown permission
            // throws ItemNotFoundException while the role's set is still unchanged.
            xd.permissions.clear()
            resolved.forEach { xd.permissions.add(it) }
        }
    }

    override fun nameFilter(name: String): NodeBase = XdRole::name eq name

    /**
     * Returns the given permission as passed, not a freshly wrapped one.
     */
    fun addPermission(role: Role, permission: Permission): Permission = daoTransaction(container) {
        resolve(role.id, true).permissions.add(permission.resolvePermission())
        permission
    }

    fun removePermission(role: Role, permission: Permission) = daoTransaction(container) {
        resolve(role.id, true).permissions.remove(permission.resolvePermission())
    }

    /** Gives the role every permission of the service. */
    fun addServicePermissions(roleId: String, serviceId: String) = daoTransaction(container) {
        val role = resolve(roleId, true)
        container.jetPassServiceDAO.resolve(serviceId).permissions.asSequence().forEach { role.permissions.add(it) }
    }

    /** Takes every permission of the service from the role. */
    fun removeServicePermissions(roleId: String, serviceId: String) = daoTransaction(container) {
        val role = resolve(roleId, true)
        container.jetPassServiceDAO.resolve(serviceId).permissions.asSequence().forEach { role.permissions.remove(it) }
    }

    /**
     * Folds the other roles into the first: their permissions and project roles move to it and
     * their ids resolve to it; a given key, name or description is set on it.
     */
    fun merge(roles: Iterable<Role>, key: String?, name: String?, description: String?): Role = daoTransaction(container) {
        // The first resolved role is the target, and an empty list throws; later entries equal to
        // the target are skipped, so [A, B, A, C] folds B and C into A.
        val xdRoles = roles.map { resolve(it.id, true) }
        val target = xdRoles.firstOrNull() ?: throw EmptyFieldException(Role::class.java.simpleName, "roles")
        xdRoles.drop(1).filter { it != target }.forEach { other ->
            other.permissions.asSequence().forEach { target.permissions.add(it) }
            // The matching project roles are collected into a list first and then pointed at the
            // target, before the other role is deleted with the merge action.
            XdProjectRole.query(XdProjectRole::role eq other).toList().forEach { it.role = target }
            other.delete(target, XdMergeAction.MERGE)
        }
        // A null or empty key or name leaves the target's own. The description is skipped only
        // when null, so an empty one is still written.
        if (!key.isNullOrEmpty()) target.key = key
        if (!name.isNullOrEmpty()) target.name = name
        description?.let { target.description = it }
        wrapEntity(target)
    }

    /** The role's permissions of the service become those the service's default role of the same key has. */
    fun resetPermissions(roleId: String, serviceId: String) = daoTransaction(container) {
        val role = resolve(roleId, true)
        val service = container.jetPassServiceDAO.resolve(serviceId)
        // The default role is matched by this role's key among the service's default roles; no
        // match throws ItemNotFoundException.
        val defaultRole = service.defaultRoles.firstOrNull(XdDefaultRole::key eq role.key)
            ?: throw ItemNotFoundException("Default role ${role.key} of service ${service.name} is not found")
        // Only permissions of this service are removed, listed first so the set is not changed
        // while being walked. For example, a role holding p1 of this service and q1 of another,
        // whose default role grants p2, ends with q1 and p2.
        role.permissions.toList().filter { it.service == service }.forEach { role.permissions.remove(it) }
        defaultRole.permissions.asSequence().forEach { role.permissions.add(it) }
    }

    /**
     * Shared by addPermission and removePermission; the error names the id, or the key when the id
     * is null.
     */
    private fun Permission.resolvePermission(): XdPermission =
        resolveOrNull(container.jetPassPermissionDAO) ?: throw ItemNotFoundException(Permission::class.java.simpleName, id ?: key)
}
