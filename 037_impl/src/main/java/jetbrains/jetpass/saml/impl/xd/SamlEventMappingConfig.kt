/*
 * Registers one Spring bean for each SAML entity type. Each bean is a TypeDescriptor that joins
 * the stored entity type with its API interface and its event mapping, so changes to identity
 * provider and service provider records are audited with the fields that mapping names.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata
import jetbrains.jetpass.saml.api.ServiceProviderMetadata
import jetbrains.jetpass.userManagement.persistence.event.mapping.TypeDescriptor
import jetbrains.jetpass.userManagement.persistence.event.mapping.buildTypeDescriptor
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

/** The audit of the SAML identity provider and its service providers. */
@Configuration
open class SamlEventMappingConfig {
    @Bean
    open fun identityProviderMetadataEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdIdentityProviderMetadata, IdentityProviderMetadata::class, IdentityProviderMetadataEventMapping)

    @Bean
    open fun serviceProviderMetadataEventMapping(): TypeDescriptor =
        buildTypeDescriptor(XdServiceProviderMetadata, ServiceProviderMetadata::class, ServiceProviderMetadataEventMapping)
}
