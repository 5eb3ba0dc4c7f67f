package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdService

/**
 * Permissions belong to services: whoever may read services or roles reads them, whoever may
 * update services changes them.
 */
open class JetPassPermissionSecurity : JetPassSecurity<XdPermission>(
    BuiltinPermission.readServicePermissionKey,
    BuiltinPermission.updateServicePermissionKey
) {
    /**
     * Reading roles is enough to read permissions, so whoever can see a role can also see the
     * permissions it lists.
     */
    override fun canRead(xd: XdPermission?, full: Boolean): Boolean =
        super.canRead(xd, full) || hasPermission(BuiltinPermission.readRolePermissionKey)

    /**
     * A permission is made inside a service; without one, only the right to update services counts.
     */
    fun canCreate(service: XdService?): Boolean = canCreate()
}
