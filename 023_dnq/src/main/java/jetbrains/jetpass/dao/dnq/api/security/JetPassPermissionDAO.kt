/*
 * Maps Permission API objects onto XdPermission entities, and new permissions are attached to a
 * resolved XdService. Item lookups first resolve the item's service and search that service's
 * permissions, trying the id and then the key. Creation fails when no service resolves. Updates
 * copy only non-null fields and rebuild the implied-permission set. Key lookups run inside
 * legacyTransactional and wrap entities for the API.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.security.Permission
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.ItemNotFoundException
import jetbrains.jetpass.dao.api.security.PermissionDAO
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.resolveOrNull
import jetbrains.jetpass.dao.dnq.api.toSequence
import jetbrains.jetpass.dao.dnq.api.wrap
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.sequence.Sequence
import jetbrains.jetpass.userManagement.persistence.dnq.XdPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.matches
import kotlinx.dnq.query.query
import kotlinx.dnq.util.isDefined

open class JetPassPermissionDAO(
    container: JetPassDAOContainer,
    final override val security: JetPassPermissionSecurity = JetPassPermissionSecurity()
) : JetPassNamedMutableDAO<Permission, XdPermission>(container), PermissionDAO {

    override val entityType: XdPermission.Companion get() = XdPermission
    override val apiType: Class<Permission> get() = Permission::class.java
    /**
     * Built once from entityType and security, so queries it runs go through the same security
     * object used by canCreate.
     */
    override val queryExecutor = QueryExecutor(entityType, security)

    override fun wrapEntity(xd: XdPermission): JetPassPermission = JetPassPermission(xd, container)

    override fun resolveOrNull(id: String) = entityType.resolve(id)

    /**
     * The security check receives the resolved XdService, or null when the item, its service
     * reference or the resolution is missing.
     */
    override fun canCreate(item: Permission?): Boolean =
        security.canCreate(item?.service?.let { it.resolveOrNull(container.jetPassServiceDAO) })

    /**
     * The entity is created with the item's key before the service is resolved; when no service
     * resolves, EmptyFieldException names the missing "service" field.
     */
    override fun createEntity(item: Permission): XdPermission {
        val permission = XdPermission.new(item.key)

        val service = item.resolveService()

        if (service != null) {
            service.permissions.add(permission)
            return permission
        } else {
            throw EmptyFieldException(Permission::class.java.simpleName, "service")
        }
    }

    protected open fun Permission?.resolveService(): XdService? =
        this?.service?.let { it.resolveOrNull(container.jetPassServiceDAO) }

    override fun resolveOrNull(item: Permission): XdPermission? {
        // Without a resolvable service, fall back to the generic lookup
        val service = item.resolveService() ?: return super<JetPassNamedMutableDAO>.resolveOrNull(item)
        // An id match wins; the key is tried when the id is null or matches nothing, e.g. an
        // unknown id with key "read" returns the service's "read" permission.
        return item.id?.let { id -> service.permissions.firstOrNull(XdPermission::uuid eq id) }
            ?: item.key?.let { key -> service.permissions.firstOrNull(XdPermission::key eq key) }
    }

    /**
     * A null field leaves the stored value untouched; otherwise the value is written only when the
     * property is undefined or differs.
     */
    override fun updateEntity(xd: XdPermission, item: Permission) {
        item.key?.let {
            if (!xd.isDefined(XdPermission::key) || xd.key != it) {
                xd.key = it
            }
        }
        item.name?.let {
            if (!xd.isDefined(XdPermission::name) || xd.name != it) {
                xd.name = it
            }
        }
        item.description?.let {
            if (!xd.isDefined(XdPermission::description) || xd.description != it) {
                // An empty string clears the description to null rather than storing "", and the
                // same holds for entityType and operationType below.
                xd.description = if (it.isEmpty()) null else it
            }
        }
        item.entityType?.let {
            if (!xd.isDefined(XdPermission::entityType) || xd.entityType != it) {
                xd.entityType = if (it.isEmpty()) null else it
            }
        }
        item.operation?.let {
            if (!xd.isDefined(XdPermission::operationType) || xd.operationType != it) {
                xd.operationType = if (it.isEmpty()) null else it
            }
        }
        item.isGlobal?.let {
            if (!xd.isDefined(XdPermission::global) || xd.global != it) {
                xd.global = it
            }
        }
        // A null list leaves implied permissions unchanged, while an empty list clears them all.
        item.impliedPermissions?.let { impliedPermissions ->
            with(xd.impliedPermissions) {
                clear()
                // Each entry is resolved through the permission DAO, then by key within xd's own
                // service; if both fail, ItemNotFoundException reports the entry's id or, without
                // one, its key.
                addAll(impliedPermissions.map { implied ->
                    container.permissionDAO.resolveOrNull(implied)
                        ?: xd.service?.permissions?.query(XdPermission::key eq implied.key)?.firstOrNull()
                        ?: throw ItemNotFoundException(apiType.simpleName, implied.id ?: implied.key)
                })
            }
        }
    }

    override fun nameFilter(name: String): NodeBase =
        XdPermission::name eq name

    /**
     * Returns matches from every service, since keys are filtered without regard to service.
     */
    override fun getByKey(key: String): Sequence<Permission> =
        legacyTransactional {
            fromKey(key).toSequence(this)
        }

    /**
     * Returns null both when no permission with this key belongs to the service with uuid
     * serviceId and when wrapIfCanReadOrNull gives null.
     */
    open fun getByKey(key: String, serviceId: String): Permission? =
        legacyTransactional {
            fromKey(key).firstOrNull(
                XdPermission::service.matches(XdService::uuid eq serviceId)
            )?.wrapIfCanReadOrNull(this)
        }

    /**
     * Searches only the permissions of XdRoots.rootService and wraps the match with wrap rather
     * than wrapIfCanReadOrNull, throwing when the key is absent.
     */
    fun resolveHubPermission(hubPermissionKey: String): Permission =
        legacyTransactional {
            XdRoots.rootService.permissions.firstOrNull(
                XdPermission::key eq hubPermissionKey
            )?.wrap(this)
                ?: throw ItemNotFoundException("Cannot resolve Hub permission with key [$hubPermissionKey]")
        }

    protected fun fromKey(key: String) =
        entityType.query(XdPermission::key eq key)
}
