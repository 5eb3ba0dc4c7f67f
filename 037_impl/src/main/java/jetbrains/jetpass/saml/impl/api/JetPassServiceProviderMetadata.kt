package jetbrains.jetpass.saml.impl.api

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata

/**
 * Read-only view over a stored service provider record; every getter reads inside its own legacy
 * transaction, so values fetched separately are not a consistent snapshot.
 */
class JetPassServiceProviderMetadata(xd: XdServiceProviderMetadata, container: JetPassDAOContainer) :
    JetPassUUIDItem<XdServiceProviderMetadata>(xd, container), ServiceProviderMetadata {
    override val entityId: String
        get() = legacyTransactional { xd.samlEntityID }

    override val name: String
        get() = legacyTransactional { xd.name }

    override val assertionConsumerUrl: String
        get() = legacyTransactional { xd.assertionConsumerUrl }

    override val description: String?
        get() = legacyTransactional { xd.description }

    /**
     * Whether this provider accepts logout responses, read straight from the stored flag.
     */
    override val isLogoutResponseSupported: Boolean
        get() = legacyTransactional { xd.logoutResponseSupported }

    /**
     * Attribute names are nullable; null means no such attribute is configured for this provider.
     */
    override val loginAttributeName: String?
        get() = legacyTransactional { xd.loginAttributeName }

    override val fullNameAttributeName: String?
        get() = legacyTransactional { xd.fullNameAttributeName }

    override val emailAttributeName: String?
        get() = legacyTransactional { xd.emailAttributeName }

    override val groupsAttributeName: String?
        get() = legacyTransactional { xd.groupsAttributeName }
}
