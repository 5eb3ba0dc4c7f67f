/*
 * Presents a stored service provider metadata record through the ServiceProviderMetadata
 * interface. Each getter opens legacyTransactional and returns the matching field of the wrapped
 * xd entity. Nothing is cached here, so every call reads the value stored at that moment. Unlike
 * the identity-provider counterpart, name is non-null here.
 */
package jetbrains.jetpass.saml.impl.api

import jetbrains.jetpass.dao.dnq.api.JetPassDAOContainer
import jetbrains.jetpass.dao.dnq.api.JetPassUUIDItem
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.saml.impl.xd.XdServiceProviderMetadata

class JetPassServiceProviderMetadata(xd: XdServiceProviderMetadata, container: JetPassDAOContainer) :
    JetPassUUIDItem<XdServiceProviderMetadata>(xd, container), ServiceProviderMetadata {
    override fun getEntityId(): String = legacyTransactional { xd.samlEntityID }

    override val name: String
        get() = legacyTransactional { xd.name }

    /**
     * Returns the stored assertion consumer URL as a non-null String.
     */
    override fun getAssertionConsumerUrl(): String = legacyTransactional { xd.assertionConsumerUrl }

    override fun getDescription(): String? = legacyTransactional { xd.description }

    /**
     * Returns the stored flag unchanged, with no default applied here.
     */
    override fun isLogoutResponseSupported(): Boolean = legacyTransactional { xd.logoutResponseSupported }

    /**
     * All four attribute-name getters are nullable, so callers must handle a missing name.
     */
    override fun getLoginAttributeName(): String? = legacyTransactional { xd.loginAttributeName }

    override fun getFullNameAttributeName(): String? = legacyTransactional { xd.fullNameAttributeName }

    override fun getEmailAttributeName(): String? = legacyTransactional { xd.emailAttributeName }

    override fun getGroupsAttributeName(): String? = legacyTransactional { xd.groupsAttributeName }
}
