/*
 * Maps stored resources to the Resource API for the named mutable DAO base, and name lookups go
 * through nameFilter. Every check uses the project read and update keys through JetPassSecurity,
 * whose checks do not look at which resource is asked about.
 */
package jetbrains.jetpass.dao.dnq.api.security

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.security.Resource
import jetbrains.jetpass.dao.api.EmptyFieldException
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.service.api.builtin.BuiltinPermission
import jetbrains.jetpass.userManagement.persistence.dnq.XdResource
import kotlinx.dnq.query.eq

/**
 * The resources of projects; they are changed by whoever may update projects.
 */
open class JetPassResourceDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<Resource, XdResource>(container) {

    override val entityType get() = XdResource
    override val apiType get() = Resource::class.java
    override val security = JetPassSecurity<XdResource>(BuiltinPermission.readProjectPermissionKey, BuiltinPermission.updateProjectPermissionKey)
    override val queryExecutor = QueryExecutor(XdResource, security)

    override fun wrapEntity(xd: XdResource): Resource = JetPassResource(xd, container)

    override fun resolveOrNull(id: String): XdResource? = XdResource.resolve(id)

    override fun canCreate(item: Resource?): Boolean = security.canCreate()

    override fun createEntity(item: Resource): XdResource {
        // A null key throws, and the name falls back to the key, so an item with key "tracker" and
        // no name is stored with name "tracker".
        val key = item.key ?: throw EmptyFieldException(Resource::class.java.simpleName, "key")
        return XdResource.new { this.key = key; this.name = item.name ?: key }
    }

    override fun updateEntity(xd: XdResource, item: Resource) {
        // Unlike projects, both key and name can change; a null field is left as it is and an
        // equal value is not written again.
        item.key?.let { if (xd.key != it) xd.key = it }
        item.name?.let { if (xd.name != it) xd.name = it }
    }

    override fun nameFilter(name: String): NodeBase = XdResource::name eq name
}
