/*
 * Registers, when the bean is built, the sort keys and named search clauses that map a project
 * query onto DNQ queries over XdProject. Each clause takes typed argument values (keys, names,
 * dates, resources, services, users, groups, roles or permissions) and returns a query of matching
 * projects, using registration helpers inherited from XdFieldExecutorBundle. Access clauses turn a
 * role holder's transitive project roles into projects, while a service is judged only by its
 * trusted flag. The "favorite" is-clause reads the current principal each time its lambda runs, so
 * its result depends on who runs the query.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.query.value.QValue
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdGlobalProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.gt
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import org.joda.time.DateTime
import org.springframework.stereotype.Component

/**
 * DNQ field executor bundle for querying projects.
 */
@Component
class ProjectFieldExecutorBundle(private val daoContainer: JetPassDAOContainer,
                                 private val hubPrincipalManager: HubPrincipalManager) : XdFieldExecutorBundle<XdProject>(XdProject.Companion) {

    /**
     * Both field lists are filled here, before any clause is registered, and both include the
     * project key and name properties by their Kotlin property names.
     */
    init {
        primaryFields.addAll(listOf("is", XdProject::key.name, XdProject::name.name))
        identityFields.addAll(listOf("id", XdProject::key.name, XdProject::name.name))

        sort(XdProject::key)
        sort(XdProject::name)
        // Creation time is exposed for sorting under the name "creationTime" rather than the
        // property name.
        sort(XdProject::created, "creationTime", false)

        queryUUID(XdProject, "Project")
        queryPropertyEquals(XdProject::key, QValue.projectKey, description = "Project with the specified key")
        queryPropertyEquals(XdProject::name, QValue.projectName, description = "Project with the specified name")
        // The comparison is strict, so a project created exactly at the given moment matches
        // neither "after" nor "before" for that moment.
        query("after", QValue.dateTime, description = "Projects created after the specified moment") { from: DateTime ->
            XdProject.all().query(XdProject::created gt from)
        }
        query("before", QValue.dateTime, description = "Projects created before the specified moment") { to: DateTime ->
            XdProject.all().query(XdProject::created lt to)
        }
        // A resource belongs to one project, so this yields at most that single project.
        query("resource", QValue.resource, description = "Project with the specified resource") { resource: XdResource ->
            XdProject.queryOf(resource.project)
        }
        // Only the first resource of the service whose key matches is used, and its project
        // (possibly null) is wrapped into a query.
        tuple("resource", description = "Projects with the specified resource of service",
                XdProject::key.name to QValue.resourceKey,
                "service" to QValue.service) { resourceKey: String, service: XdService ->
            XdProject.queryOf(service.resources.firstOrNull(XdResource::key eq resourceKey)?.project)
        }
        // mapDistinct lists each project once, even when several of the service's resources belong
        // to it.
        tuple("resource", description = "Projects with resources of the service",
                "service" to QValue.service) { service: XdService ->
            service.resources.mapDistinct(XdResource::project)
        }
        // Same clause name as the key-based variant above; the two are told apart by the argument
        // field, here the resource name instead of its key.
        tuple("resource", description = "Projects with the specified resource of service",
                XdProject::name.name to QValue.resourceName,
                "service" to QValue.service) { resourceName: String, service: XdService ->
            XdProject.queryOf(service.resources.firstOrNull(XdResource::name eq resourceName)?.project)
        }
        queryHasAny(XdProject::resources, description = "Projects with resources", uiFieldName = "resource")
        // Matches the global project entity rather than filtering ordinary projects by a flag.
        queryIs("global", "Global project") {
            (XdGlobalProject.all())
        }
        queryIs("archived", "Archived project") {
            (XdProject.all().query(XdProject::archived eq true))
        }
        queryIs("favorite", "My favorite project") {
            // Only a User principal counts; any other principal, or a user the DAO cannot resolve
            // to an XdUser, gives an empty result.
            when (val user = hubPrincipalManager.currentPrincipal) {
                is User -> {
                    (daoContainer.userDAO.resolveOrNull(user) as? XdUser)?.favoriteProjects ?: XdProject.emptyQuery()
                }
                else -> XdProject.emptyQuery()
            }
        }
        // Keeps the project roles the user holds directly or transitively that are also project
        // roles of the given role; the role's global flag is passed on to decide whether the
        // global project counts.
        tuple("accessible", description = "Projects where the specified user has the specified role",
                "for" to QValue.user,
                "with" to QValue.role) { user: XdBaseUser, role: XdRole ->
            (user.transitiveProjectRoles intersect role.getProjectRolesOfRole()).toProjectsConsideringGlobalProject(role.global)
        }
        // Same as the user variant, applied to the group's transitive project roles.
        tuple("accessible", description = "Projects where the specified group has the specified role",
                "for" to QValue.group,
                "with" to QValue.role) { group: XdBaseUserGroup, role: XdRole ->
            (group.transitiveProjectRoles intersect role.getProjectRolesOfRole()).toProjectsConsideringGlobalProject(role.global)
        }

        // a trusted service has access to all projects, any other service to none
        tuple("accessible", description = "Projects where the specified service has the specified role",
                "for" to QValue.service,
                "with" to QValue.role) { service: XdService, _: XdRole ->
            if (service.trusted) {
                XdProject.all()
            } else {
                XdProject.emptyQuery()
            }
        }
        // Resolution from the permission list to projects is delegated to
        // getProjectsForRoleHolder, with the user as the holder.
        tuple("accessible", description = "Projects where the specified user has the specified permission",
                "for" to QValue.user,
                "with" to QValue.permission) { user: XdBaseUser, permissions: List<XdPermission> ->
            permissions.getProjectsForRoleHolder(user)
        }
        tuple("accessible", description = "Projects where the specified group has the specified permission",
                "for" to QValue.group,
                "with" to QValue.permission) { group: XdBaseUserGroup, permissions: List<XdPermission> ->
            permissions.getProjectsForRoleHolder(group)
        }
        // The permission list is ignored; as with roles, only the trusted flag of the service
        // decides.
        tuple("accessible", description = "Projects where the specified service has the specified permission",
                "for" to QValue.service,
                "with" to QValue.permission) { service: XdService, _: List<XdPermission> ->
            if (service.trusted) {
                XdProject.all()
            } else {
                XdProject.emptyQuery()
            }
        }
        // Any project role of the user counts, and false is passed as the global flag.
        tuple("accessible", description = "Projects where the specified user has any permission",
                "for" to QValue.user) { user: XdBaseUser ->
            (user.transitiveProjectRoles).toProjectsConsideringGlobalProject(false)
        }
        tuple("accessible", description = "Projects where the specified group has any permission",
                "for" to QValue.group) { group: XdBaseUserGroup ->
            (group.transitiveProjectRoles).toProjectsConsideringGlobalProject(false)
        }
        // Without a role or permission, a trusted service still gets every project and any other
        // service none.
        tuple("accessible", description = "Projects where the specified service has any permission",
                "for" to QValue.service) { service: XdService ->
            if (service.trusted) {
                XdProject.all()
            } else {
                XdProject.emptyQuery()
            }
        }
        // With no holder given, every project role of the role counts, regardless of who holds it.
        tuple("accessible", description = "Projects where somebody has the specified role",
                "with" to QValue.role) { role: XdRole ->
            role.getProjectRolesOfRole().toProjectsConsideringGlobalProject(role.global)
        }
        // Each permission is turned into projects on its own, using its own global flag, and the
        // per-permission results are merged into one distinct query.
        tuple("accessible", description = "Projects where somebody has the specified permission",
                "with" to QValue.permission) { permissions: List<XdPermission> ->
            permissions.distinctUnionForPermissions(XdProject) { permission: XdPermission ->
                permission.getProjectRolesOfPermission().toProjectsConsideringGlobalProject(permission.global)
            }
        }
        // Unlike the "favorite" is-clause, this takes an explicit user and casts it directly; a
        // base user that is not an XdUser yields an empty query.
        tuple("favorite", description = "Returns favorite projects of the specified user",
                "for" to QValue.user) { user: XdBaseUser ->
            (user as? XdUser)?.favoriteProjects ?: XdProject.emptyQuery()
        }
    }
}
