/*
 * Registers eleven pairs with a TypeDescriptorBuilder. Each pair links a property reference on the
 * persistent XdServiceProviderMetadata to a getter reference on the ServiceProviderMetadata API
 * type. Ten of the API getters come from top-level vals in this package. The logout flag is
 * referenced inline instead. Callers apply the object by invoking it with the builder.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder

/**
 * Implementing the function type lets callers run it as mapping(builder).
 */
object ServiceProviderMetadataEventMapping : (TypeDescriptorBuilder<XdServiceProviderMetadata, ServiceProviderMetadata>) -> Unit {
    // Pairs each persistent property with the API getter that represents it in events
    override fun invoke(builder: TypeDescriptorBuilder<XdServiceProviderMetadata, ServiceProviderMetadata>) {
        builder.map(XdServiceProviderMetadataUuid, ServiceProviderMetadataId)
        // Pairs the persistent history property with the aliases getter, not a history getter.
        builder.map(XdServiceProviderMetadataHistory, ServiceProviderMetadataAliases)
        builder.map(XdServiceProviderMetadataName, ServiceProviderMetadataName)
        builder.map(XdServiceProviderMetadataDescription, ServiceProviderMetadataDescription)
        builder.map(XdServiceProviderMetadataEntityId, ServiceProviderMetadataEntityId)
        builder.map(XdServiceProviderMetadataAssertionConsumerUrl, ServiceProviderMetadataAssertionConsumerUrl)
        // Passes ServiceProviderMetadata::isLogoutResponseSupported directly instead of a named
        // top-level val like the other entries.
        builder.map(XdServiceProviderMetadataLogoutResponseSupported, ServiceProviderMetadata::isLogoutResponseSupported)
        builder.map(XdServiceProviderMetadataLoginAttributeName, ServiceProviderMetadataLoginAttributeName)
        builder.map(XdServiceProviderMetadataFullNameAttributeName, ServiceProviderMetadataFullNameAttributeName)
        builder.map(XdServiceProviderMetadataEmailAttributeName, ServiceProviderMetadataEmailAttributeName)
        builder.map(XdServiceProviderMetadataGroupsAttributeName, ServiceProviderMetadataGroupsAttributeName)
    }
}
