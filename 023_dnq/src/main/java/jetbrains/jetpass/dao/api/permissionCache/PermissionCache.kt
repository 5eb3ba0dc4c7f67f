package jetbrains.jetpass.dao.api.permissionCache

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource

/**
 * The permissions of every user, group, team and service, computed once and kept until the data
 * they come from changes. With recalculate set, a query is computed from the data as the current
 * transaction sees it, not from the cache.
 */
interface PermissionCache {
    /**
     * With recalculate left false, the answer comes from the cache and may lag behind the current
     * transaction. Set it to true when this transaction's own changes have to count.
     */
    fun user(id: String, recalculate: Boolean = false): PermissionQuery

    fun group(id: String, recalculate: Boolean = false): PermissionQuery

    fun team(id: String, recalculate: Boolean = false): PermissionQuery

    fun service(id: String, recalculate: Boolean = false): PermissionQuery

    /**
     * Permission and resource may be null in this signature.
     */
    fun hasPermission(query: PermissionQuery, permission: Permission?, resource: Resource?): Boolean

    fun hasPermission(query: PermissionQuery, permission: Permission?, project: Project?): Boolean

    /**
     * Computes the cache from the stored data.
     */
    fun init()

    /**
     * Marks the cache as out of date.
     */
    fun setDirty()

    /**
     * Drops what is kept for the user with the given id.
     */
    fun invalidateUserHandle(userId: String)
}
