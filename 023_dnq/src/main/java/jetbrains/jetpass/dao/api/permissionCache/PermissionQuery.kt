package jetbrains.jetpass.dao.api.permissionCache

/**
 * A question about the cached permissions of one holder, narrowed step by step: to a permission or
 * role, then to a project. Each step returns a new query.
 */
interface PermissionQuery {
    /**
     * Ids of the projects where the holder has what the query asks for.
     */
    val accessibleProjects: Iterable<String>

    /**
     * Every step returns a new query, so one base query can be narrowed in several ways without
     * being changed.
     */
    fun withPermission(permissionId: String): PermissionQuery

    fun withRole(roleId: String): PermissionQuery

    fun toProject(projectId: String): PermissionQuery

    fun canAccess(): Boolean

    fun canAccessGlobal(): Boolean

    /**
     * Whether this holder has everything the other holder has.
     */
    fun contains(other: PermissionQuery): Boolean
}
