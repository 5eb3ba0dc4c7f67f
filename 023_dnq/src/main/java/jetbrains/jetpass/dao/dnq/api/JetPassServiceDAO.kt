/*
 * Maps stored services to the Service items of the API. It finds a service by id or by key,
 * creates and updates services from items, and asks the permission cache about a service. Its
 * security is built from the read and update service permission keys, and queries run through an
 * executor bound to that security.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.Service
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.api.NotUniqueFieldException
import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.dao.api.permissionCache.PermissionQuery
import jetbrains.jetpass.dao.dnq.api.authority.JetPassAuthorityHolderMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.XdService
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/**
 * The services that use the hub for login, with their home URLs and redirect URIs.
 */
class JetPassServiceDAO(container: JetPassDAOContainer) : JetPassAuthorityHolderMutableDAO<Service, XdService>(container) {

    private val permissionCache: PermissionCache by bean()

    override val entityType get() = XdService
    override val apiType get() = Service::class.java
    override val security = JetPassSecurity<XdService>(BuiltinPermission.readServicePermissionKey, BuiltinPermission.updateServicePermissionKey)
    override val queryExecutor = QueryExecutor(XdService, security)

    /**
     * A refusal names a service by its name, e.g. "[name: Mail]", not by its id.
     */
    override val keyFields: Map<String, (Service) -> Any?>
        get() = mapOf("name" to { service: Service -> service.name })

    override fun wrapEntity(xd: XdService): Service = JetPassService(xd, container)

    /** By its id, else by its key (the hub's own service is "hub"). */
    override fun resolveOrNull(id: String): XdService? = XdService.resolve(id) ?: XdService.query(XdService::key eq id).firstOrNull()

    override fun canCreate(item: Service?): Boolean = jetbrains.jetpass.dao.dnq.api.security.hasPermission(BuiltinPermission.createServicePermissionKey)

    /**
     * A service keeps the id it is given, with its key the id unless one is given; another with that id is refused. It is
     * trusted when its maker may change services.
     */
    override fun createEntity(item: Service): XdService {
        // A service without a name is refused before anything is stored.
        val name = item.name ?: throw EmptyFieldException(Service::class.java.simpleName, "name")
        val id: String? = item.id
        // Because resolveOrNull also matches keys, a given id that equals another service's key is
        // refused as well.
        if (id != null && resolveOrNull(id) != null) throw NotUniqueFieldException(Service::class.java.simpleName, "id")
        val key: String? = item.key
        return XdService.new {
            this.name = name
            // Without a given id, the new entity keeps its own uuid, and the key below falls back
            // to that uuid.
            id?.let { uuid = it }
            this.key = key ?: uuid
            // Set once, from the permissions of whoever creates the service; updateEntity does not
            // change it.
            trusted = jetbrains.jetpass.dao.dnq.api.security.hasPermission(BuiltinPermission.updateServicePermissionKey)
        }
    }

    override fun updateEntity(xd: XdService, item: Service) {
        // Name, key and secret change only when the item gives them; null keeps the stored value,
        // and an equal value is not written again.
        item.name?.let { if (xd.name != it) xd.name = it }
        item.key?.let { if (xd.key != it) xd.key = it }
        item.secret?.let { if (xd.secret != it) xd.secret = it }
        // These four fields are copied even when null, so an item without a home URL clears the
        // stored one.
        if (xd.homeUrl != item.homeUrl) xd.homeUrl = item.homeUrl
        if (xd.applicationName != item.applicationName) xd.applicationName = item.applicationName
        if (xd.vendor != item.vendor) xd.vendor = item.vendor
        if (xd.version != item.version) xd.version = item.version
        // Compared as sets, so order and duplicates in the item do not count; a null list leaves
        // the stored set unchanged.
        item.baseUrls?.toSet()?.let { if (xd.baseURLs != it) xd.baseURLs = it }
        item.redirectUris?.toSet()?.let { if (xd.redirectURIs != it) xd.redirectURIs = it }
        // The fields shared by all users, groups, teams and services are handled by the superclass
        // after the service's own.
        super.updateEntity(xd, item)
    }

    override fun nameFilter(name: String): NodeBase = XdService::name eq name

    /**
     * Leaves recalculate at false, so the answer comes from the cached permissions, not from the
     * current transaction.
     */
    override fun getPermissionQuery(authorityHolderId: String): PermissionQuery = permissionCache.service(authorityHolderId)
}
