package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdAllUsersGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdAuthorityHolder
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.distinct
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.intersect
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.not
import kotlinx.dnq.query.query
import kotlinx.dnq.query.union
import kotlinx.dnq.query.toSet
import kotlinx.dnq.query.any
import kotlinx.dnq.util.entityType
import kotlinx.dnq.util.getDBName

/*
    In the class, we keep methods for query union and some other util technical methods.
 */

/*
    Convert query of project roles to query of all users which may have access to projects which satisfy the projectRoleQuery.
    If the related groups include the all-users group then return all users.
 */
fun XdQuery<XdProjectRole>.toRelatedUsers(): XdQuery<XdBaseUser> {
    val projectRolesQuery = materialize(XdProjectRole)
    val groupsQuery = projectRolesQuery.toRelatedGroups().materialize(XdBaseUserGroup)
    // Membership in the all-users group grants access to every user, so the per-group, per-team
    // and per-project work below is skipped.
    if(groupsQuery.intersect(XdAllUsersGroup.all()).isNotEmpty()) return XdBaseUser.all()
    val teamsQuery = projectRolesQuery.toRelatedTeams().materialize(XdProjectTeam)
    // Folding over an empty selection leaves the empty query, so no groups or no teams add no
    // users.
    val usersOfGroups = groupsQuery.asSequence().fold(emptyQuery(XdBaseUser)) { res, elem -> res.union(elem.users) }
    val usersOfTeams = teamsQuery.asSequence().fold(emptyQuery(XdBaseUser)) { res, elem -> res.union(elem.transitiveUsers) }
    // Users that hold the roles directly, without any group or team.
    val usersOfProjects = projectRolesQuery.toRelated(XdBaseUser)

    // The three sources can share users, so distinct removes users reached by more than one path.
    val res = usersOfGroups
        .union(usersOfTeams)
        .union(usersOfProjects)
        .distinct()

    return res
}

/*
    Convert query of project roles to query of groups which are in these roles.
    Also group can be in role via team so we need to get this groups and related teams.
 */
fun XdQuery<XdProjectRole>.toRelatedGroups(): XdQuery<XdBaseUserGroup> {
    val groupsProjectRoles = toRelated(XdBaseUserGroup)
    val groupsOfTeams = toRelated(XdProjectTeam).asSequence().fold(emptyQuery(XdBaseUserGroup)) {
        res, t -> res.union(t.transitiveGroups)
    }
    // Groups named directly in the roles are closed over their subgroups, while team groups come
    // through transitiveGroups, and distinct removes overlaps between the two.
    val allGroups = XdBaseUserGroup.closeSubGroupsReflective(groupsProjectRoles).union(groupsOfTeams).distinct()
    return allGroups
}

/*
    Convert query of project roles to query of the services holding these roles.
 */
fun XdQuery<XdProjectRole>.toRelatedServices(): XdQuery<XdService> {
    return toRelated(XdService)
}

/*
    Convert query of project roles to query of the teams holding these roles.
 */
fun XdQuery<XdProjectRole>.toRelatedTeams(): XdQuery<XdProjectTeam> {
    return toRelated(XdProjectTeam)
}

/*
    Convert query of project roles to query of the distinct holders of these roles of the given entity type.
 */
fun <XD : XdAuthorityHolder> XdQuery<XdProjectRole>.toRelated(entityType: XdEntityType<out XD>): XdQuery<XD> {
    // Holders of different kinds are mixed, so filterIsInstance keeps only those of the requested
    // type.
    return mapDistinct(XdProjectRole::holder).filterIsInstance(entityType)
}

/*
    Create query of the distinct projects of the given project roles.
    If forGlobalRoleOrPermission is false and any of the roles belongs to the global-project with a non-global role,
    then all projects are returned.
 */
fun XdQuery<XdProjectRole>.toProjectsConsideringGlobalProject(forGlobalRoleOrPermission: Boolean): XdQuery<XdProject> {
    // A non-global role in the global-project applies to every project, so one such role widens
    // the result to all projects. When the flag is true, the plain projects of the roles are used
    // instead.
    return if(!forGlobalRoleOrPermission && any(
            not(XdProjectRole::role matches eq(XdRole::global.getDBName(), true))
                    and
                    (XdProjectRole::project eq XdRoots.globalProject)
        )
        ) {
            XdProject.all()
        } else {
            mapDistinct(XdProjectRole::project)
        }
}

/*
    Create query of project roles with the same project.
    If forGlobalRoleOrPermission param equals to false and the given project is not the global-project,
    the project roles of the global-project whose role is not global are added.
 */
fun XdProject.getProjectRolesOfProjectOrGlobalProject(forGlobalRoleOrPermission: Boolean): XdQuery<XdProjectRole> {
    // all project roles of direct project
    val projectRolesOfProjectOnly = XdProjectRole.query(XdProjectRole::project eq this)
    val globalProject = XdRoots.globalProject

    // The global-project's own roles already come from the direct query, so adding them again
    // would only repeat them.
    return if (forGlobalRoleOrPermission || this == globalProject) {
        projectRolesOfProjectOnly
    } else {
        // project roles from global-project whose role is not global
        val projectRolesOfGlobalProject = XdProjectRole.query(
            not(XdProjectRole::role matches eq(XdRole::global.getDBName(), true))
                    and
                    (XdProjectRole::project eq globalProject)
        )

        projectRolesOfProjectOnly.union(projectRolesOfGlobalProject)
    }
}

/*
    Create query of project roles which have role.
 */
fun XdRole.getProjectRolesOfRole(): XdQuery<XdProjectRole> {
    return XdProjectRole.query(XdProjectRole::role eq this)
}

/*
    Create query of project roles of corresponding roles to the permission.
 */
fun XdPermission.getProjectRolesOfPermission(): XdQuery<XdProjectRole> {
    // A permission may be granted by several roles, so the project roles of each role are joined.
    // A permission with no roles yields an empty query.
    return XdRole
        .byPermission(this)
        .asSequence()
        .fold(emptyQuery(XdProjectRole)) { res, r ->
            res.union(r.getProjectRolesOfRole())
        }
}

/*
    Create query of project roles of corresponding roles to list of permissions.
 */
fun List<XdPermission>.getProjectRolesOfPermissions(): XdQuery<XdProjectRole> {
    return distinctUnionForPermissions(XdProjectRole, XdPermission::getProjectRolesOfPermission)
}

/*
    Calculate the union of the queries returned by getByPermission for each permission of the list.
 */
fun <E: XdEntity>List<XdPermission>.distinctUnionForPermissions(entityType: XdEntityType<out E>, getByPermission: (XdPermission) -> XdQuery<out E>): XdQuery<E> {
    // An empty list gives the empty query of the given type.
    return this.fold(emptyQuery(entityType)) { res, p ->
        res.union(getByPermission(p))
    }
}

/*
    Calculate all project roles of the given project which can be formed following given set of permissions.
    (Project roles of global permissions are taken from any project,
    project roles of project permissions are restricted to the project roles of the specified project).
 */
fun List<XdPermission>.getAllRolesByProject(project: XdProject): XdQuery<XdProjectRole> {

    // PROJECT ROLES OF GLOBAL PERMISSIONS (to be added shared in any project)
    val projectRolesByGlobalPermissions = this.filter { it.global }.distinctUnionForPermissions(
        XdProjectRole,
        XdPermission::getProjectRolesOfPermission
    )

    // PROJECT ROLES OF PROJECT PERMISSIONS
    val allProjectRolesOfProjectPermissions = this.filter { !it.global }.distinctUnionForPermissions(
        XdProjectRole,
        XdPermission::getProjectRolesOfPermission
    )

    // project roles of the specified project for each distinct global flag of the permissions
    var rolesByProject = emptyQuery(XdProjectRole)
    // At most two passes, one per global flag present. For a list holding only project
    // permissions, only the false pass runs, and it adds the global-project's non-global roles.
    for (isGlobal in asSequence().map { it.global }.distinct()) {
        rolesByProject = rolesByProject.union(project.getProjectRolesOfProjectOrGlobalProject(isGlobal))
    }

    // GENERATED PROJECT ROLES (for the specified project by permissions)
    return rolesByProject.intersect(allProjectRolesOfProjectPermissions).union(projectRolesByGlobalPermissions)
}

/*
   Calculate all projects of the holder's project roles which correspond to the given set of permissions,
   considering the global-project for each distinct global flag of the permissions.
 */
fun List<XdPermission>.getProjectsForRoleHolder(holder: XdAuthorityHolder): XdQuery<XdProject> {
    // Only the holder's transitive roles that grant at least one of the listed permissions are
    // kept.
    val projectRoles = holder.transitiveProjectRoles intersect (distinctUnionForPermissions(XdProjectRole, XdPermission::getProjectRolesOfPermission))
    var distinctProjects = emptyQuery(XdProject)
    // Each global flag present widens the projects in its own way, and the union joins them. An
    // empty list gives no projects.
    for (isGlobal in asSequence().map { it.global }.distinct()) {
        distinctProjects = distinctProjects.union(projectRoles.toProjectsConsideringGlobalProject(isGlobal))
    }
    return distinctProjects
}

/**
 * Runs the query once and turns the resulting set into a fixed query, so later reuse does not
 * evaluate the source query again; duplicates are dropped by the set.
 */
private inline fun <reified T: XdEntity>XdQuery<out T>.materialize(entityType: XdEntityType<out T> = T::class.entityType): XdQuery<T> {
    return toSet().map { it.entity }.asQuery(entityType)
}
private inline fun <reified T: XdEntity>Iterable<T>.toXdQuery(entityType: XdEntityType<out T> = T::class.entityType): XdQuery<T> {
    return map { it.entity }.asQuery(entityType)
}
