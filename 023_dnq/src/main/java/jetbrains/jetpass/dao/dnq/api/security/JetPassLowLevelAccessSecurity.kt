package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import kotlinx.dnq.XdEntity

/**
 * For the hub's own machinery (key stores, certificates, settings): read with the low-level read
 * permission, change with the low-level permission.
 */
open class JetPassLowLevelAccessSecurity<XD : XdEntity> : JetPassSecurity<XD>(
    BuiltinPermission.readLowLevelJetPassAdminPermissionKey,
    BuiltinPermission.lowLevelJetPassAdminPermissionKey
)
