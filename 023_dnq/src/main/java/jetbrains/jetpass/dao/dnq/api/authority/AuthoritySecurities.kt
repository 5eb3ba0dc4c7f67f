package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.dnq.api.security.JetPassSecurity
import jetbrains.jetpass.dao.dnq.api.security.checkPermission
import jetbrains.jetpass.dao.dnq.api.security.hasPermission
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserGroup
import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Users: everybody reads and updates their own account; reading others needs the permission to
 * read users (basic data needs the basic one), changing them the permission to update users.
 */
class JetPassUserSecurity : JetPassSecurity<XdBaseUser>(BuiltinPermission.readUserPermissionKey, BuiltinPermission.updateUserPermissionKey) {

    /**
     * A null user is never self.
     */
    fun isSelf(user: XdBaseUser?): Boolean = user != null && checkPermission { it == user }

    /**
     * Whether every user may be read: in full, or their basic data.
     */
    fun canReadAll(full: Boolean): Boolean =
        hasPermission(BuiltinPermission.readUserPermissionKey) || !full && hasPermission(BuiltinPermission.readBasicUserPermissionKey)

    /**
     * Only the read-self permission lets a user read their own full record. Reading their own
     * basic data needs no permission.
     */
    override fun canRead(xd: XdBaseUser?, full: Boolean): Boolean =
        canReadAll(full) || isSelf(xd) && hasPermission(BuiltinPermission.readUserSelfPermissionKey) || isSelf(xd) && !full

    /**
     * Changing oneself needs the update-self permission, unless the general update check already
     * passes.
     */
    override fun canUpdate(xd: XdBaseUser?): Boolean =
        super.canUpdate(xd) || isSelf(xd) && hasPermission(BuiltinPermission.updateUserSelfPermissionKey)

    /**
     * Deleting needs its own permission. Being the user or being allowed to update does not
     * suffice.
     */
    override fun canDelete(xd: XdBaseUser?): Boolean = hasPermission(BuiltinPermission.deleteUserPermissionKey)

    /**
     * canReadAll(false) is used, so the basic read permission is enough to list every user.
     * Otherwise the query keeps only the user that checkPermission passes in.
     */
    override fun filter(unsecured: XdQuery<XdBaseUser>): XdQuery<XdBaseUser> =
        checkPermission(unsecured) { user -> if (canReadAll(false)) unsecured else unsecured.query(XdBaseUser::uuid eq user.uuid) }
}

/**
 * Groups: read with the permission to read groups, made and changed with the permission to create
 * or update groups.
 */
class JetPassUserGroupSecurity : JetPassSecurity<XdBaseUserGroup>(BuiltinPermission.readGroupPermissionKey, BuiltinPermission.updateGroupPermissionKey) {
    /**
     * A group made for a project needs the right in that project.
     */
    fun canCreate(project: XdProject?): Boolean = hasPermission(BuiltinPermission.createGroupPermissionKey, project)

    /**
     * Deleting needs its own permission. Reading or updating groups does not grant it.
     */
    override fun canDelete(xd: XdBaseUserGroup?): Boolean = hasPermission(BuiltinPermission.deleteGroupPermissionKey)
}

/**
 * A project's team is read by those who may read the project and changed by those who may update
 * it.
 */
class JetPassProjectTeamSecurity : JetPassSecurity<XdProjectTeam>(BuiltinPermission.readProjectPermissionKey, BuiltinPermission.updateProjectPermissionKey) {
    /**
     * Both checks are made against the team's project, so the right is per project. A null team
     * passes a null project.
     */
    override fun canRead(xd: XdProjectTeam?, full: Boolean): Boolean =
        hasPermission(BuiltinPermission.readProjectPermissionKey, xd?.project) ||
            !full && hasPermission(BuiltinPermission.readBasicProjectPermissionKey, xd?.project)

    /**
     * Changing a team needs the right to update its project.
     */
    override fun canUpdate(xd: XdProjectTeam?): Boolean = hasPermission(BuiltinPermission.updateProjectPermissionKey, xd?.project)

    /**
     * No one may delete a team through this security.
     */
    override fun canDelete(xd: XdProjectTeam?): Boolean = false
}
