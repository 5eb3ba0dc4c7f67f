/*
 * Stores SAML service provider metadata as persistent entities and exposes them through the
 * generic named mutable DAO. createEntity returns a blank entity, and updateEntity copies each
 * supplied field from the incoming API object onto it. wrapEntity turns an entity back into an API
 * object bound to the shared container. Lookups go by id, by name, or by issuer matched against
 * the stored SAML entity ID. One low-level security object decides creation rights and is also
 * handed to the query executor.
 */
package jetbrains.jetpass.saml.impl.api.dao

import jetbrains.exodus.query.NodeBase
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassNamedMutableDAO
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dao.dnq.api.security.JetPassLowLevelAccessSecurity
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.api.dao.ServiceProviderMetadataDAO
import jetbrains.jetpass.saml.impl.api.JetPassServiceProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.isDefined
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

class JetPassServiceProviderMetadataDAO @Autowired constructor(
    @Qualifier("daoContainer") container: JetPassDAOContainer,
    fieldExecutorBundles: List<XdFieldExecutorBundle<*>>
) :
    JetPassNamedMutableDAO<ServiceProviderMetadata, XdServiceProviderMetadata>(container),
    ServiceProviderMetadataDAO {

    override val entityType
            get() = XdServiceProviderMetadata

    override val apiType = ServiceProviderMetadata::class.java

    override val security = JetPassLowLevelAccessSecurity<XdServiceProviderMetadata>()
    /**
     * The executor gets the same security object as canCreate, so querying and creating follow one
     * policy; the field executor bundles injected by Spring are attached here.
     */
    override val queryExecutor = QueryExecutor(entityType, security).apply {
        this.fieldExecutorBundles = fieldExecutorBundles
    }

    override fun resolveOrNull(id: String) = entityType.resolve(id)

    /**
     * The item, even a null one, plays no part; only the security object decides.
     */
    override fun canCreate(item: ServiceProviderMetadata?) = security.canCreate()

    override fun createEntity(item: ServiceProviderMetadata) =
        entityType.new()

    /**
     * A field is written only when the incoming value is non-null and the entity field is either
     * undefined or different. So null means "leave unchanged", and an equal value causes no write.
     */
    override fun updateEntity(xd: XdServiceProviderMetadata, item: ServiceProviderMetadata) {
        xd.apply {
            item.name.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::name) || it != xd.name)) {
                    xd.name = it
                }
            }

            item.description.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::description) || it != xd.description)) {
                    // An empty string clears the description: "" is stored as null, while "Portal"
                    // is stored as is.
                    xd.description = it.ifEmpty { null }
                }
            }

            // The entity ID and consumer URL are stored exactly as given, so an empty string is
            // kept rather than cleared. getByIssuer matches on this entity ID.
            item.entityId.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::samlEntityID) || it != xd.samlEntityID)) {
                    xd.samlEntityID = it
                }
            }

            item.assertionConsumerUrl.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::assertionConsumerUrl) || it != xd.assertionConsumerUrl)) {
                    xd.assertionConsumerUrl = it
                }
            }

            // For the logout flag, null keeps the stored value; true or false is written when it
            // differs.
            item.isLogoutResponseSupported.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::logoutResponseSupported) || it != xd.logoutResponseSupported)) {
                    xd.logoutResponseSupported = it
                }
            }

            item.loginAttributeName.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::loginAttributeName) || it != xd.loginAttributeName)) {
                    // The attribute names follow the description's rule: sending "" clears the
                    // stored name to null.
                    xd.loginAttributeName = it.ifEmpty { null }
                }
            }

            item.fullNameAttributeName.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::fullNameAttributeName) || it != xd.fullNameAttributeName)) {
                    xd.fullNameAttributeName = it.ifEmpty { null }
                }
            }

            item.emailAttributeName.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::emailAttributeName) || it != xd.emailAttributeName)) {
                    xd.emailAttributeName = it.ifEmpty { null }
                }
            }

            item.groupsAttributeName.let {
                if (it != null && (!xd.isDefined(XdServiceProviderMetadata::groupsAttributeName) || it != xd.groupsAttributeName)) {
                    xd.groupsAttributeName = it.ifEmpty { null }
                }
            }
        }
    }

    override fun wrapEntity(xd: XdServiceProviderMetadata) = JetPassServiceProviderMetadata(xd, container)

    /**
     * firstOrNull takes the first entity whose samlEntityID equals the issuer, so if entity IDs
     * are duplicated, only one is considered. The result is null when nothing matches or when the
     * caller may not read the match.
     */
    override fun getByIssuer(issuer: String): ServiceProviderMetadata? = legacyTransactional {
        val sp = entityType.all().firstOrNull(XdServiceProviderMetadata::samlEntityID eq issuer)

        return@legacyTransactional if (sp != null) sp.wrapIfCanReadOrNull(this) else null
    }

    /**
     * Matches on exact equality of the stored name.
     */
    override fun nameFilter(name: String): NodeBase {
        return XdServiceProviderMetadata::name eq name
    }
}
