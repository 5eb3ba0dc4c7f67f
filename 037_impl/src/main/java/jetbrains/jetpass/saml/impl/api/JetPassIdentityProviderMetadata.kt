/*
 * Presents a stored identity provider metadata record through the IdentityProviderMetadata
 * interface. Each getter runs its read of the wrapped xd entity inside legacyTransactional. The
 * key store and service are wrapped through DAOs from the container rather than returned as raw
 * entities.
 */
package jetbrains.jetpass.saml.impl.api

import jetbrains.jetpass.api.Service
import jetbrains.jetpass.api.ssl.KeyStore
import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dao.dnq.api.wrapIfCanReadOrNull
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdIdentityProviderMetadata
import jetbrains.jetpass.userManagement.persistence.dnq.XdRoots

class JetPassIdentityProviderMetadata(xd: XdIdentityProviderMetadata, container: JetPassDAOContainer) :
    JetPassUUIDItem<XdIdentityProviderMetadata>(xd, container), IdentityProviderMetadata {
    /**
     * Returns the stored SAML entity ID as a non-null String, unlike the nullable name below.
     */
    override fun getEntityId(): String = legacyTransactional { xd.samlEntityID }

    override val name: String?
        get() = legacyTransactional { xd.name }

    override fun getDefaultNameIdType(): String = legacyTransactional { xd.nameIdType }

    override val keyStore: KeyStore?
        get() = legacyTransactional {
            // Null when the record has no key; otherwise the result of wrapIfCanReadOrNull with
            // the key-store DAO, which can itself be null.
            xd.key?.let { it.wrapIfCanReadOrNull(container.jetPassKeyStoreDAO) }
        }

    override fun getService(): Service? = legacyTransactional {
        // Does not read this record: it wraps XdRoots.rootService through the service DAO, so each
        // instance yields the same root service.
        XdRoots.rootService.wrapIfCanReadOrNull(container.jetPassServiceDAO)
    }
}
