/*
 * Exposes a permission entity through the API. Each property is read from the entity in its own
 * transaction on every access, so values show the store as it is at read time rather than when the
 * object was made.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import kotlinx.dnq.query.asSequence

/**
 * A permission of a service, read from its entity on each access.
 */
class JetPassPermission(xd: XdPermission, container: JetPassDAOContainer) : JetPassUUIDItem<XdPermission>(xd, container), Permission {
    override val key: String? get() = transaction { xd.key }
    override val name: String? get() = transaction { xd.name }
    override val description: String? get() = transaction { xd.description }
    override val entityType: String? get() = transaction { xd.entityType }
    override val operation: String? get() = transaction { xd.operationType }
    override val isGlobal: Boolean? get() = transaction { xd.global }

    /**
     * The service is shown only when the caller may read it; otherwise it is null.
     */
    override val service: Service?
        get() = transaction { xd.service?.wrapIfCanReadOrNull(container.jetPassServiceDAO) }

    /**
     * Lists only the direct implications, each wrapped anew on every access; implications of those
     * are not followed.
     */
    override val impliedPermissions: Iterable<Permission>?
        get() = transaction { xd.impliedPermissions.asSequence().map { JetPassPermission(it, container) }.toList() }
}
