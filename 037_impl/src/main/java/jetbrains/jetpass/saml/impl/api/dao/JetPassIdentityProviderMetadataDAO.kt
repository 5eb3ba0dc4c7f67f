/*
 * Serves the single stored SAML identity provider metadata record: reads return a wrapped view of
 * it, and updates copy fields from an API object onto it. Both get and update run inside
 * container.daoTransaction and pass XdIdentityProviderMetadata.instance through checkReadable or
 * checkUpdatable together with this DAO. The security object lets anyone read, allows no deletion,
 * and allows updates only with the low-level permission. Spring-injected field executor bundles
 * are attached to the query executor built at construction.
 */
package jetbrains.jetpass.saml.impl.api.dao

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassReadOnlyDAO
import jetbrains.jetpass.dao.dnq.api.checkReadable
import jetbrains.jetpass.dao.dnq.api.checkUpdatable
import jetbrains.jetpass.dao.dnq.api.daoTransaction
import jetbrains.jetpass.dao.dnq.api.setSSLKeyStoreIfNotEmpty
import jetbrains.jetpass.dao.dnq.query.QueryExecutor
import jetbrains.jetpass.dao.dnq.query.executorBundle.XdFieldExecutorBundle
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.dao.IdentityProviderMetadataDAO
import jetbrains.jetpass.saml.impl.api.JetPassIdentityProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdIdentityProviderMetadata
import kotlinx.dnq.util.isDefined
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier

class JetPassIdentityProviderMetadataDAO
@Autowired constructor(
    @Qualifier("daoContainer") container: JetPassDAOContainer,
    fieldExecutorBundles: List<XdFieldExecutorBundle<*>>
) : JetPassReadOnlyDAO<IdentityProviderMetadata, XdIdentityProviderMetadata>(container), IdentityProviderMetadataDAO {

    override val entityType = XdIdentityProviderMetadata

    override val apiType: Class<IdentityProviderMetadata> = IdentityProviderMetadata::class.java

    override val security = JetPassAllReadLowLevelUpdateSecurity()

    // Hands callers the JetPassIdentityProviderMetadata wrapper made by wrapEntity, bound to the
    // container, not the raw entity.
    override fun get(): JetPassIdentityProviderMetadata {
        return container.daoTransaction {
            wrapEntity(XdIdentityProviderMetadata.instance.checkReadable(this@JetPassIdentityProviderMetadataDAO))
        }
    }

    override fun update(item: IdentityProviderMetadata) {
        container.daoTransaction {
            val entity = XdIdentityProviderMetadata.instance.checkUpdatable(this@JetPassIdentityProviderMetadataDAO)
            updateEntity(entity, item)
        }
    }

    override fun wrapEntity(xd: XdIdentityProviderMetadata): JetPassIdentityProviderMetadata {
        return JetPassIdentityProviderMetadata(xd, container)
    }

    override fun resolveOrNull(id: String): XdIdentityProviderMetadata? {
        return XdIdentityProviderMetadata.resolve(id)
    }


    // Declared without a value and assigned exactly once in the init block at the end of the
    // class.
    override val queryExecutor: QueryExecutor<XdIdentityProviderMetadata>

    // Copies the non-null fields of the item that differ from the stored ones
    protected fun updateEntity(xd: XdIdentityProviderMetadata, item: IdentityProviderMetadata) {
        item.entityId?.let {
            // A field is written only when it was never set or its stored value differs, so a null
            // entityId in the item leaves the stored samlEntityID unchanged.
            if (!xd.isDefined(XdIdentityProviderMetadata::samlEntityID) || it != xd.samlEntityID) {
                xd.samlEntityID = it
            }
        }
        item.defaultNameIdType?.let {
            if (!xd.isDefined(XdIdentityProviderMetadata::nameIdType) || it != xd.nameIdType) {
                xd.nameIdType = it
            }
        }
        xd.setSSLKeyStoreIfNotEmpty(XdIdentityProviderMetadata::key, item.keyStore, container)
    }

    // Kotlin runs property initializers and init blocks in declaration order, so security is
    // already set here; moving this block above the security property would pass null to
    // QueryExecutor.
    init {
        queryExecutor = QueryExecutor(XdIdentityProviderMetadata, security).also {
            it.fieldExecutorBundles = fieldExecutorBundles
        }
    }
}
