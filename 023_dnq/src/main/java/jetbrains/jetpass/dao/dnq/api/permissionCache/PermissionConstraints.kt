/*
 * Enforces one rule when roles, groups, teams, project roles, user details and auth-module group
 * mappings change: the acting user must not hand out more permissions than it holds itself. Each
 * entity type gets a listener that fires before constraints and finds what was added;
 * `startListen` registers them all. Every check goes through `assertForUserPrincipal`, which picks
 * the path by principal type. It then compares permission-cache queries for the principal with
 * queries for the target, and a failure throws `RestrictedOperationException`.
 */
package jetbrains.jetpass.dao.dnq.api.permissionCache

import javax.inject.Inject
import javax.inject.Named

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.authority.User
import jetbrains.jetpass.dao.api.DataAccessException
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.checkDeletable
import jetbrains.jetpass.dao.dnq.query.executorBundle.getProjectRolesOfRole
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.service.api.HubPrincipalManager
import jetbrains.jetpass.service.api.JetPassMainApp
import jetbrains.jetpass.userManagement.persistence.BaseConstraints
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdPasswordUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModuleGroupMapping
import jetbrains.mps.webr.runtime.listeners.EventsMultiplexerProxy

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.util.getAddedLinks
import kotlinx.dnq.util.hasChanges
import kotlinx.dnq.util.isDefined

import mu.KLogging

import org.springframework.context.annotation.Scope

/**
 * Checks that the current principal does not grant more permissions than it has itself
 * when roles, groups, teams, project roles, user details and group mappings change.
 */
@Named
@Scope("local")
class PermissionConstraints @Inject constructor(
        eventsMultiplexerProxy: EventsMultiplexerProxy,
        private val jetPass: JetPassMainApp,
        private val permissionCache: PermissionCache,
        private val principalManager: HubPrincipalManager
) : BaseConstraints(eventsMultiplexerProxy) {

    /**
     * Fires when a role is updated and checks only the permissions newly linked to it, not those
     * it already had.
     */
    private val roleListener = object : XdEntityListener<XdRole> {
        override fun updatedSyncBeforeConstraints(old: XdRole, current: XdRole) {
            val addedPermissions = current.getAddedLinks(XdRole::permissions).asSequence()
            if (addedPermissions.any()) {
                // This is computed once, outside the loop, because every added permission on this
                // role shares it.
                val isUltimateRole = current.key == jetPass.auth.ultimateRoleKey
                // These are the distinct projects where the role is assigned. The principal needs
                // each added permission in all of them, unless it holds the permission globally.
                val projects = current.getProjectRolesOfRole().mapDistinct(XdProjectRole::project)
                addedPermissions.forEach {
                    // A permission created in the same transaction and added to the ultimate role
                    // is skipped. Existing permissions added to that role are still checked.
                    if (it.isNew && isUltimateRole) {
                        return@forEach
                    }
                    // Example: the role is used in projects A and B, and the principal holds the
                    // permission only in A. The check passes A and throws for B.
                    assertHasPermission(
                            RestrictedOperationException.addPermission(current.name, it.name),
                            projects.asSequence(), it)
                }
            }
        }
    }
    /**
     * Fires when a group is updated, so that members can't gain permissions through a group the
     * principal couldn't grant directly.
     */
    private val groupListener = object : XdEntityListener<XdBaseUserGroup> {
        override fun updatedSyncBeforeConstraints(old: XdBaseUserGroup, current: XdBaseUserGroup) {
            assertHasGroupPermissions(current)
        }

        // The two branches are exclusive. When users were added, the subgroup branch is not
        // evaluated for that update.
        private fun assertHasGroupPermissions(group: XdBaseUserGroup) {
            if (group.getAddedLinks(XdBaseUserGroup::users).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addGroupUser(group.name), group)
                (group as? XdUserGroup)?.assertNoSubGroupsCyclesWereIntroduced()
                // Every team that includes this group, directly or transitively, must also be
                // covered, because new members inherit those teams' permissions too.
                group.transitiveTeams.asSequence().forEach {
                    assertHasNotLessPermissions(RestrictedOperationException.addTeamUser(it.name), it)
                }
            } else if (group.getAddedLinks(XdBaseUserGroup::subGroups).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addGroupSubgroup(group.name), group)
                (group as? XdUserGroup)?.assertNoSubGroupsCyclesWereIntroduced()
                group.transitiveTeams.asSequence().forEach {
                    assertHasNotLessPermissions(RestrictedOperationException.addTeamGroup(it.name), it)
                }
            }
        }
    }
    /**
     * Same idea as the group listener, but for project teams: adding users or groups to a team
     * requires the principal to hold at least the team's permissions.
     */
    private val teamListener = object : XdEntityListener<XdProjectTeam> {
        override fun updatedSyncBeforeConstraints(old: XdProjectTeam, current: XdProjectTeam) {
            assertHasTeamPermissions(current)
        }

        private fun assertHasTeamPermissions(team: XdProjectTeam) {
            if (team.getAddedLinks(XdProjectTeam::users).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addTeamUser(team.name), team)
            } else if (team.getAddedLinks(XdProjectTeam::groups).isNotEmpty()) {
                assertHasNotLessPermissions(RestrictedOperationException.addTeamGroup(team.name), team)
            }
        }
    }
    /**
     * Fires when a role is assigned within a project. The principal must hold each of the role's
     * permissions in that project.
     */
    private val projectRoleListener = object : XdEntityListener<XdProjectRole> {
        override fun addedSyncBeforeConstraints(added: XdProjectRole) {
            val project = added.project
            val role = added.role
            val isProjectNew = added.project.isNew
            // Default team developer and owner admin roles of a new project are not checked
            val specialException = isProjectNew && (added.isTeamDeveloperRole() || added.isOwnerProjectAdminRole())

            // When the exemption applies, no permission of the role is checked for this
            // assignment.
            if (!specialException) {
                role.permissions.asSequence().forEach {
                    assertHasPermission(
                            RestrictedOperationException.createProjectRole(project.name, role.name),
                            sequenceOf(project), it)
                }
            }
        }

        // These match only the role keys "developer" and "project-admin" held by the project's own
        // team or owner. Any other holder of these roles is still checked.
        private fun XdProjectRole.isTeamDeveloperRole(): Boolean = role.key == "developer" && holder == this.project.team
        private fun XdProjectRole.isOwnerProjectAdminRole(): Boolean = role.key == "project-admin" && holder == this.project.owner
    }

    /**
     * Changing a password counts as acting on that user, so the principal must hold at least the
     * user's permissions.
     */
    private val passwordListener = object : XdEntityListener<XdPasswordUserDetails> {
        override fun updatedSyncBeforeConstraints(old: XdPasswordUserDetails, current: XdPasswordUserDetails) {
            // Only an actual password change triggers the check. Other edits to password details
            // pass.
            if (current.hasPasswordChanged()) {
                assertHasNotLessPermissions(RestrictedOperationException.changePassword(current.user.login), current.user)
            }
        }
    }
    /**
     * Attaching login details to a user is checked like a password change.
     */
    private val detailsListener = object : XdEntityListener<XdBaseUserDetails> {
        override fun addedSyncBeforeConstraints(added: XdBaseUserDetails) {
            // Details added together with a brand-new user are not checked; only existing users
            // are protected this way.
            if (!added.user.isNew) {
                assertHasNotLessPermissions(RestrictedOperationException.addDetails(added.user.login), added.user)
            }
        }
    }

    /**
     * Binding an auth-module mapping to a group lets external accounts join that group, so the
     * principal must hold the group's permissions.
     */
    private val groupMappingListener = object : XdEntityListener<XdAuthModuleGroupMapping> {
        override fun updatedSyncBeforeConstraints(old: XdAuthModuleGroupMapping, current: XdAuthModuleGroupMapping) {
            // The update path checks only when the group link changed and is still set. Clearing
            // the link passes.
            if (current.hasChanges(XdAuthModuleGroupMapping::group)) {
                if (current.isDefined(XdAuthModuleGroupMapping::group)) {
                    assertHasNotLessPermissions(RestrictedOperationException.addGroupMapping(current.group.name), current.group)
                }
            }
        }

        // A new mapping is checked only when it already points to a group.
        override fun addedSyncBeforeConstraints(added: XdAuthModuleGroupMapping) {
            if (added.isDefined(XdAuthModuleGroupMapping::group)) {
                assertHasNotLessPermissions(RestrictedOperationException.addGroupMapping(added.group.name), added.group)
            }
        }
    }

    /**
     * The listeners are created with this object, so they must be subscribed here before any check
     * can run.
     */
    fun startListen() {
        XdRole.subscribe(roleListener)
        XdBaseUserGroup.subscribe(groupListener)
        XdProjectTeam.subscribe(teamListener)
        XdProjectRole.subscribe(projectRoleListener)
        XdPasswordUserDetails.subscribe(passwordListener)
        XdBaseUserDetails.subscribe(detailsListener)
        XdAuthModuleGroupMapping.subscribe(groupMappingListener)
    }

    /**
     * This removes the same listener instances in reverse order of subscription.
     */
    fun stopListen() {
        XdAuthModuleGroupMapping.unsubscribe(groupMappingListener)
        XdBaseUserDetails.unsubscribe(detailsListener)
        XdPasswordUserDetails.unsubscribe(passwordListener)
        XdProjectRole.unsubscribe(projectRoleListener)
        XdProjectTeam.unsubscribe(teamListener)
        XdBaseUserGroup.unsubscribe(groupListener)
        XdRole.unsubscribe(roleListener)
    }

    /**
     * The global check comes first. Per-project checks run only when the principal lacks the
     * permission globally.
     */
    private fun assertHasPermission(operation: RestrictedOperationException.Operation, projects: Sequence<XdProject>, permission: XdPermission) {
        assertForUserPrincipal(operation) {
            // The principal's cached permissions are narrowed to the single permission being
            // granted.
            val query = permissionCache.user(it.id, true).withPermission(permission.uuid)
            if (!query.canAccessGlobal()) {
                projects.forEach { project ->
                    if (project.isRemoved) {
                        // If project is added in same transaction, than permission validation can be violated
                        logger.warn { "Project is added in same transaction with entity creation. Permission validation can be violated." }
                    } else if (!query.toProject(project.uuid).canAccess()) {
                        // The first project that fails stops the whole operation, so later
                        // projects are not reported.
                        throw RestrictedOperationException(operation, RestrictedOperationException.noPermissionInProject(permission.name, project.name))
                    }
                }
            }
        }
    }

    /**
     * `contains` requires every permission the group carries to be among the principal's. For
     * example, a group granting X and Y against a principal holding only X throws.
     */
    private fun assertHasNotLessPermissions(operation: RestrictedOperationException.Operation, group: XdBaseUserGroup) {
        assertForUserPrincipal(operation) {
            val principalQuery = permissionCache.user(it.id, true)
            val groupQuery = permissionCache.group(group.uuid, true)
            if (!principalQuery.contains(groupQuery)) {
                throw RestrictedOperationException(operation, RestrictedOperationException.lessPermissionsThenGroup(group.name))
            }
        }
    }

    /**
     * This is the team version of the containment check, using the team's cached permissions.
     */
    private fun assertHasNotLessPermissions(operation: RestrictedOperationException.Operation, team: XdProjectTeam) {
        assertForUserPrincipal(operation) {
            val principalQuery = permissionCache.user(it.id, true)
            val teamQuery = permissionCache.team(team.uuid, true)
            if (!principalQuery.contains(teamQuery)) {
                throw RestrictedOperationException(operation, RestrictedOperationException.lessPermissionsThenTeam(team.name))
            }
        }
    }

    /**
     * This is the user version. The target user's cached permissions must be contained in the
     * principal's.
     */
    private fun assertHasNotLessPermissions(operation: RestrictedOperationException.Operation, user: XdUser) {
        assertForUserPrincipal(operation) {
            val principalQuery = permissionCache.user(it.id, true)
            val userQuery = permissionCache.user(user.uuid, true)
            if (!principalQuery.contains(userQuery)) {
                throw RestrictedOperationException(operation, RestrictedOperationException.lessPermissionsThenUser(user.login))
            }
        }
    }

    /**
     * This sends each check down one of three paths according to who is acting, so the listeners
     * never handle the principal themselves.
     */
    private fun assertForUserPrincipal(operation: RestrictedOperationException.Operation,
                                       fn: (User) -> Unit) {
        // A Service principal skips the permission comparison entirely when its `isTrusted` flag
        // is set, and is rejected otherwise. A User runs the check. Any other principal, including
        // none, is rejected.
        when (val pr = principalManager.currentPrincipal) {
            is Service -> {
                if (!pr.isTrusted) {
                    throw RestrictedOperationException(operation, RestrictedOperationException.untrustedService())
                }
            }
            is User -> {
                // The user check `fn` runs inside `legacyTransactional` with `isNew = true`,
                // rather than directly in the listener's transaction context.
                legacyTransactional(isNew = true) {
                    fn(pr)
                }
            }
            else -> throw RestrictedOperationException(operation, RestrictedOperationException.noPrincipal())
        }
    }

    /**
     * The companion also supplies the class logger used by `assertHasPermission`.
     */
    companion object : KLogging() {
        @JvmStatic
        @Throws(DataAccessException::class)
        fun assertProjectRolesDeletable(container: JetPassDAOContainer, projectRoles: XdQuery<XdProjectRole>) {
            // `checkDeletable` is called on each project role in query order. Any exception it
            // throws propagates and ends the loop at that role.
            projectRoles.asSequence().forEach {
                it.checkDeletable(container.jetPassProjectRoleDAO)
            }
        }
    }
}
