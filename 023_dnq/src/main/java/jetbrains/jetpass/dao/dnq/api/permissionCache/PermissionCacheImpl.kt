/*
 * Answers permission questions for users, groups, teams and services from a cache of grants per
 * holder. The query method resolves the holder in a transaction and builds one Grant per
 * transitive project role. Each Grant holds the role's permissions widened by every permission
 * they imply. The list is cached unless recalculation is asked for. The returned Query never
 * changes: withPermission, withRole and toProject make a narrower copy, and the check methods
 * filter its grants. setDirty and init drop every entry; invalidateUserHandle drops one user's
 * entry.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import java.util.concurrent.ConcurrentHashMap
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Project
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.asSequence
import org.springframework.stereotype.Component

/**
 * The permissions of each user, group, team and service, computed from the project roles it has
 * itself and through the groups and teams it belongs to, and kept until the data changes. A role
 * in the global project grants its permissions in every project.
 */
@Component("permissionCache")
class PermissionCacheImpl : PermissionCache {

    /**
     * One role of a holder in a project, with every permission the role grants, implied ones
     * included.
     */
    class Grant(val projectId: String, val isGlobalProject: Boolean, val roleId: String, val permissionIds: Set<String>)

    /**
     * Keyed as kind:id, e.g. the user with id u1 is cached under user:u1. An id that resolves to
     * nothing is cached as an empty list.
     */
    private val cache = ConcurrentHashMap<String, List<Grant>>()

    override fun user(id: String, recalculate: Boolean): PermissionQuery = query("user", id, recalculate) { XdBaseUser.resolve(it) }

    override fun group(id: String, recalculate: Boolean): PermissionQuery = query("group", id, recalculate) { XdBaseUserGroup.resolve(it) }

    override fun team(id: String, recalculate: Boolean): PermissionQuery = query("team", id, recalculate) { XdProjectTeam.resolve(it) }

    override fun service(id: String, recalculate: Boolean): PermissionQuery = query("service", id, recalculate) { XdService.resolve(it) }

    override fun hasPermission(query: PermissionQuery, permission: Permission?, resource: Resource?): Boolean {
        // With no permission given there is nothing to check, so the answer is false.
        val permissionId = permission?.id ?: return false
        // The resource's project is looked up in a transaction. An unknown resource, or one
        // without a project, falls back to the global check.
        val projectId = resource?.id?.let { id -> legacyTransactional { XdResource.resolve(id)?.project?.uuid } }
        val withPermission = query.withPermission(permissionId)
        // With no project, only a grant in the global project counts.
        return if (projectId != null) withPermission.toProject(projectId).canAccess() else withPermission.canAccessGlobal()
    }

    override fun hasPermission(query: PermissionQuery, permission: Permission?, project: Project?): Boolean {
        val permissionId = permission?.id ?: return false
        val withPermission = query.withPermission(permissionId)
        val projectId = project?.id
        // Unlike the resource overload, a missing project means any project counts: a grant of the
        // permission in any project gives true.
        return if (projectId != null) withPermission.toProject(projectId).canAccess() else withPermission.canAccess()
    }

    override fun init() {
        cache.clear()
    }

    override fun setDirty() {
        cache.clear()
    }

    override fun invalidateUserHandle(userId: String) {
        // Only this user's entry is dropped; cached grants of groups and teams stay as they are.
        cache.remove("user:$userId")
    }

    private fun query(kind: String, id: String, recalculate: Boolean, resolve: (String) -> XdAuthorityHolder?): PermissionQuery {
        // An id that resolves to nothing gives an empty grant list, so every check on it is false.
        val compute = { legacyTransactional { resolve(id)?.let { grantsOf(it) }.orEmpty() } }
        // With recalculate, the cache is bypassed and the fresh result is not stored. Otherwise
        // the grants are computed on the first request for the key.
        val grants = if (recalculate) compute() else cache.getOrPut("$kind:$id", compute)
        // The new query has no permission, role or project set, so it matches every grant until it
        // is narrowed.
        return Query(grants, null, null, null)
    }

    private fun grantsOf(holder: XdAuthorityHolder): List<Grant> =
        holder.transitiveProjectRoles.asSequence().map { projectRole ->
            Grant(
                projectRole.project.uuid,
                projectRole.project.global,
                projectRole.role.uuid,
                projectRole.role.permissions.asSequence().flatMap { implied(it) }.map { it.uuid }.toSet()
            )
        }.toList()

    // The permission and those it implies, each once.
    private fun implied(permission: XdPermission): Sequence<XdPermission> {
        // Breadth-first walk in which the seen set stops repeats and cycles. Example: A implies B
        // and C, and B implies C; the walk yields A, B, C, with C only once.
        val seen = LinkedHashSet<XdPermission>()
        val queue = ArrayDeque(listOf(permission))
        while (queue.isNotEmpty()) {
            val next = queue.removeFirst()
            if (seen.add(next)) queue.addAll(next.impliedPermissions.asSequence())
        }
        return seen.asSequence()
    }

    private class Query(
        val grants: List<Grant>,
        val permissionId: String?,
        val roleId: String?,
        val projectId: String?
    ) : PermissionQuery {

        /**
         * A null permission or role in the query matches any grant. this@Query is needed because
         * Grant has its own roleId.
         */
        private fun Grant.grantsAsked() =
            (permissionId == null || permissionId in permissionIds) && (this@Query.roleId == null || this@Query.roleId == roleId)

        /**
         * A grant in the global project covers every project.
         */
        private fun Grant.coversProject(project: String) = isGlobalProject || projectId == project

        /**
         * Filtered again on each read. With no permission, role or project set, it is every grant.
         */
        private val matching: List<Grant>
            get() = grants.filter { it.grantsAsked() && (projectId == null || it.coversProject(projectId)) }

        override val accessibleProjects: Iterable<String>
            get() {
                val matching = matching
                // One matching global grant gives access to every project, so all project uuids
                // are read in a transaction. Otherwise the result is the distinct projects of the
                // matching grants.
                return if (matching.any { it.isGlobalProject }) {
                    legacyTransactional { XdProject.all().asSequence().map { it.uuid }.toList() }
                } else {
                    matching.map { it.projectId }.distinct()
                }
            }

        override fun withPermission(permissionId: String): PermissionQuery = Query(grants, permissionId, roleId, projectId)

        override fun withRole(roleId: String): PermissionQuery = Query(grants, permissionId, roleId, projectId)

        override fun toProject(projectId: String): PermissionQuery = Query(grants, permissionId, roleId, projectId)

        override fun canAccess(): Boolean = matching.isNotEmpty()

        /**
         * Only a grant in the global project counts, even when the query is tied to a project.
         */
        override fun canAccessGlobal(): Boolean = matching.any { it.isGlobalProject }

        /**
         * True when each permission of each of the other query's grants is held by one of these
         * grants. A global grant covers it anywhere; a project grant covers it only when the other
         * grant is in that same project and not global. Example: the other has P in project X; P
         * in the global project gives true, P in project Y gives false. Only the grants are
         * compared, not either query's narrowing, and a query of another class gives false.
         */
        override fun contains(other: PermissionQuery): Boolean {
            if (other !is Query) return false
            return other.grants.all { theirs ->
                theirs.permissionIds.all { permission ->
                    grants.any { mine ->
                        permission in mine.permissionIds && (mine.isGlobalProject || (!theirs.isGlobalProject && mine.projectId == theirs.projectId))
                    }
                }
            }
        }
    }
}
