/*
 * Stores auth modules of several kinds behind one DAO. Creating, updating and wrapping go to the
 * provider that the provider manager picks, either from the stored entity or from the API object's
 * class. Security, lookup by id and lookup by name work on the common module entity. The name is
 * the only key field, so modules are matched by name.
 */
package jetbrains.jetpass.dao.dnq.api.authority.module

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.authModule.AuthModuleProviderManager
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.spring.bean
import jetbrains.jetpass.userManagement.persistence.dnq.module.XdAuthModule
import kotlinx.dnq.query.eq

/**
 * The ways to log in; each kind is handled by its provider. They are read by everybody who may
 * read the hub's machinery and changed with the low-level permission.
 */
class JetPassAuthModuleDAO(container: JetPassDAOContainer) : JetPassNamedMutableDAO<AuthModule, XdAuthModule>(container) {

    /**
     * Fetched from the Spring context; every create, update and wrap call below goes through it.
     */
    private val providers: AuthModuleProviderManager by bean()

    override val entityType get() = XdAuthModule
    override val apiType get() = AuthModule::class.java
    override val security = JetPassLowLevelAccessSecurity<XdAuthModule>()
    override val queryExecutor = QueryExecutor(XdAuthModule, security)

    override val keyFields: Map<String, (AuthModule) -> Any?>
        get() = mapOf("name" to { module: AuthModule -> module.name })

    /**
     * The provider is picked from the stored entity, so the API object comes from the provider
     * that matches that entity.
     */
    override fun wrapEntity(xd: XdAuthModule): AuthModule = providers.getProvider(xd).wrapEntity(xd)

    override fun resolveOrNull(id: String): XdAuthModule? = XdAuthModule.resolve(id)

    /**
     * Only the low-level permission counts; the item itself is not looked at.
     */
    override fun canCreate(item: AuthModule?): Boolean = security.canCreate()

    /**
     * A new module has no entity yet, so the provider is picked by the runtime class of the API
     * object.
     */
    override fun createEntity(item: AuthModule): XdAuthModule = providers.getProvider(item.javaClass).createEntity(item)

    override fun updateEntity(xd: XdAuthModule, item: AuthModule) = providers.getProvider(xd).updateEntity(xd, item)

    override fun nameFilter(name: String): NodeBase = XdAuthModule::name eq name
}
