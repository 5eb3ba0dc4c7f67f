/*
 * Works out which permissions a user, group, service or project team holds, using the permission
 * cache for access checks and the permission DAO for candidate permissions. getCachedPermissions
 * picks a cache query for the principal and walks each permission matching the query string. Each
 * permission the principal can access becomes a CachedPermission, either global or scoped to
 * projects. For API versions below NO_PROJECT_ROLE_PERMISSIONS, legacyPermissions adds extra
 * permissions beside certain stored ones.
 */
package jetbrains.jetpass.dao.access.cache

import jetbrains.jetpass.api.APIVersion
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.AuthorityHolder
import jetbrains.jetpass.api.authority.ProjectTeam
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.api.authority.UserGroup
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.dnq.api.APIInvocationContext
import jetbrains.jetpass.pojo.api.security.PermissionImpl
import jetbrains.jetpass.service.api.builtin.BuiltinOperation
import mu.KLogging

class CachedPermissionManager(
    private val permissionCache: PermissionCache,
    private val permissionDAO: PermissionDAO
) {
    fun getCachedPermissions(principal: AuthorityHolder, query: String?): List<CachedPermission> {
        // The query object keeps state: it is re-targeted for each permission below and then asked
        // about access.
        val permissionQuery = when (principal) {
            is User -> permissionCache.user(principal.id)
            is UserGroup -> permissionCache.group(principal.id)
            is Service -> permissionCache.service(principal.id)
            is ProjectTeam -> permissionCache.team(principal.id)
            else -> throw IllegalArgumentException()
        }
        // Only users can be banned; groups, services and teams count as not banned.
        val isBanned = (principal as? User)?.isBanned ?: false
        val apiVersion = APIInvocationContext.apiVersion
        // A banned user gets an empty list, and the DAO is never queried.
        val result = if (isBanned) {
            emptyList()
        } else {
            permissionDAO.allItems
                .query(query)
                .asSequence()
                .flatMap { permission ->
                    permissionQuery.withPermission(permission.id)
                    when {
                        permissionQuery.canAccess() -> {
                            (sequenceOf(permission) + legacyPermissions(permission, apiVersion))
                                .map {
                                    when {
                                        // The entry is unscoped if the principal has global access
                                        // or the permission is flagged global. Otherwise it gets a
                                        // copy of the accessible projects. Example: on an old API,
                                        // project-update accessible in two projects yields three
                                        // entries, and both role entries carry those two project
                                        // IDs.
                                        permissionQuery.canAccessGlobal() || it.isGlobal!! ->
                                            CachedPermission(it, true)
                                        else ->
                                            CachedPermission(it, false, permissionQuery.accessibleProjects.toList())
                                    }
                                }
                        }
                        else -> emptySequence()
                    }
                }.toList()
        }
        // The message is built only when debug logging is on; the banned tag tells a forced empty
        // result apart.
        logger.debug { "Returned ${result.size} for account: ${principal.id}${if (isBanned) "[banned]" else ""}" }
        return result
    }

    /**
     * Permissions that older API versions imply for the given permission.
     */
    private fun legacyPermissions(permission: Permission, apiVersion: APIVersion): Sequence<Permission> =
        if (apiVersion >= APIVersion.NO_PROJECT_ROLE_PERMISSIONS) {
            emptySequence()
        } else {
            // Matches on the key; keys other than these three add nothing.
            when (permission.key) {
                "jetbrains.jetpass.low-level-read" -> sequenceOf(PermissionImpl().apply {
                    id = "jetbrains.jetpass.authProvider-read"
                    key = id
                    name = "Read Auth Module"
                    description = "View the list of authentication modules and read module properties."
                    entityType = "AuthProvider"
                    operation = BuiltinOperation.READ
                    // Each extra permission takes the service of the stored permission it comes
                    // from.
                    service = permission.service
                    isGlobal = true
                })
                "jetbrains.jetpass.low-level" -> sequenceOf(
                    PermissionImpl().apply {
                        // One low-level permission expands to global create, update and delete
                        // permissions for auth modules.
                        id = "jetbrains.jetpass.authProvider-create"
                        key = id
                        name = "Create Auth Module"
                        description = "Create new authentication modules."
                        entityType = "AuthProvider"
                        operation = BuiltinOperation.CREATE
                        service = permission.service
                        isGlobal = true
                    },
                    PermissionImpl().apply {
                        id = "jetbrains.jetpass.authProvider-update"
                        key = id
                        name = "Update Auth Module"
                        description = "Edit authentication module properties."
                        entityType = "AuthProvider"
                        operation = BuiltinOperation.UPDATE
                        service = permission.service
                        isGlobal = true
                    },
                    PermissionImpl().apply {
                        id = "jetbrains.jetpass.authProvider-delete"
                        key = id
                        name = "Delete Auth Module"
                        description = "Delete authentication modules."
                        entityType = "AuthProvider"
                        operation = BuiltinOperation.DELETE
                        service = permission.service
                        isGlobal = true
                    }
                )
                "jetbrains.jetpass.project-update" -> sequenceOf(
                    PermissionImpl().apply {
                        // These are not global, so they are limited to the caller's projects
                        // unless the caller has global access.
                        id = "jetbrains.jetpass.projectrole-create"
                        key = id
                        name = "Add Role in Project"
                        description = "Assign roles to users or groups in a project. Grant roles to the project team."
                        entityType = "ProjectRole"
                        operation = BuiltinOperation.CREATE
                        service = permission.service
                        isGlobal = false
                    },
                    PermissionImpl().apply {
                        id = "jetbrains.jetpass.projectrole-delete"
                        key = id
                        name = "Remove Role in Project"
                        description = "Remove roles that are assigned to users or groups in a project. Revoke roles from the project team."
                        entityType = "ProjectRole"
                        operation = BuiltinOperation.DELETE
                        service = permission.service
                        isGlobal = false
                    }
                )
                else -> emptySequence()
            }
        }

    companion object : KLogging()
}
