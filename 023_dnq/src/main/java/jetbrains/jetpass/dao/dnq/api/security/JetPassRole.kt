/*
 * Presents either an XdRole or an XdDefaultRole as a Role. Every getter tries XdRole first and
 * otherwise casts to XdDefaultRole, so the wrapped object must be one of the two or the cast
 * throws.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.api.security.Role
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.userManagement.persistence.dnq.XdDefaultRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRole
import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence

/**
 * A role, or a default role that a service offers, with the permissions it grants.
 */
class JetPassRole(xd: XdUUIDObject, container: JetPassDAOContainer) : JetPassUUIDItem<XdUUIDObject>(xd, container), Role {
    override val key: String
        get() = transaction { (xd as? XdRole)?.key ?: (xd as XdDefaultRole).key }

    override val name: String
        get() = transaction { (xd as? XdRole)?.name ?: (xd as XdDefaultRole).name }

    override val permissions: Iterable<Permission>
        get() = transaction {
            val permissions: XdQuery<XdPermission> = (xd as? XdRole)?.permissions ?: (xd as XdDefaultRole).permissions
            // The permissions are wrapped and collected into a list inside the transaction, so the
            // caller iterates over the list without touching the store.
            permissions.asSequence().map { JetPassPermission(it, container) }.toList()
        }
}
