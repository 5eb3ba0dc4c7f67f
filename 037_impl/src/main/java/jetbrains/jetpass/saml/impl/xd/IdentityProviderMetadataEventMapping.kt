/*
 * Registers six pairs with a TypeDescriptorBuilder. Each pair links a property reference on the
 * persistent XdIdentityProviderMetadata to a getter reference on the IdentityProviderMetadata API
 * type. The pairs come from the top-level vals declared alongside. Callers apply the object by
 * invoking it with the builder.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptorBuilder

/**
 * Implementing the function type lets callers run it as mapping(builder).
 */
object IdentityProviderMetadataEventMapping : (TypeDescriptorBuilder<XdIdentityProviderMetadata, IdentityProviderMetadata>) -> Unit {

    // Pairs each persistent property with the API getter that represents it in events
    override fun invoke(builder: TypeDescriptorBuilder<XdIdentityProviderMetadata, IdentityProviderMetadata>) {
        builder.map(XdIdentityProviderMetadataEntityId, IdentityProviderMetadataEntityId)
        // Pairs the persistent history property with the aliases getter, not a history getter.
        builder.map(XdIdentityProviderMetadataHistory, IdentityProviderMetadataAliases)
        builder.map(XdIdentityProviderMetadataKey, IdentityProviderMetadataKeyStore)
        builder.map(XdIdentityProviderMetadataName, IdentityProviderMetadataName)
        builder.map(XdIdentityProviderMetadataNameIdType, IdentityProviderMetadataDefaultNameIdType)
        builder.map(XdIdentityProviderMetadataUuid, IdentityProviderMetadataId)
    }
}
