package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUser
import jetbrains.jetpass.userManagement.persistence.dnq.XdBaseUserDetails
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * The credentials of a user: the user reads and changes their own, others need the permissions
 * to read or update users.
 */
open class JetPassUserDetailsSecurity : JetPassSecurity<XdBaseUserDetails>(
    BuiltinPermission.readUserPermissionKey,
    BuiltinPermission.updateUserPermissionKey
) {
    override fun canRead(xd: XdBaseUserDetails?, full: Boolean): Boolean =
        super.canRead(xd, full) || isOwn(xd, BuiltinPermission.readUserSelfPermissionKey)

    override fun canUpdate(xd: XdBaseUserDetails?): Boolean =
        super.canUpdate(xd) || isOwn(xd, BuiltinPermission.updateUserSelfPermissionKey)

    /**
     * Deleting follows the update rule, so a user with the self-update permission may remove their
     * own credentials.
     */
    override fun canDelete(xd: XdBaseUserDetails?): Boolean = canUpdate(xd)

    /**
     * Credentials are added to a user by whoever may update that user.
     */
    fun canCreate(user: XdUUIDObject?): Boolean =
        canCreate() || checkPermission { it == user && hasPermission(BuiltinPermission.updateUserSelfPermissionKey) }

    /**
     * Without the type-wide read permission, only the principal's own credentials are returned;
     * the self-read permission is not checked here.
     */
    override fun filter(unsecured: XdQuery<XdBaseUserDetails>): XdQuery<XdBaseUserDetails> =
        checkPermission(unsecured) { user ->
            if (super.canRead(null, false)) unsecured else unsecured.query(XdBaseUserDetails::user eq user)
        }

    /**
     * A null entity is never anyone's own.
     */
    private fun isOwn(xd: XdBaseUserDetails?, permissionKey: String): Boolean =
        xd != null && checkPermission { it == xd.user && hasPermission(permissionKey) }
}
