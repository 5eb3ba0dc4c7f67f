package jetbrains.jetpass.pojo.api.security

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.pojo.api.IdItemImpl

/** A plain permission, as a caller makes it; it implies no other permission. */
class PermissionImpl : IdItemImpl(), Permission {
    override var key: String? = null
    override var name: String? = null
    override var description: String? = null
    override var entityType: String? = null
    override var operation: String? = null
    override var isGlobal: Boolean? = null
    override var service: Service? = null
    /**
     * Fixed empty at construction: a permission made here implies nothing, whatever key, operation
     * or service is set.
     */
    override val impliedPermissions: Iterable<Permission> = emptyList()
}
