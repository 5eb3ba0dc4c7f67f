/*
 * Holds an unbound reference to ServiceProviderMetadata's getAssertionConsumerUrl for event
 * mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataAssertionConsumerUrl = ServiceProviderMetadata::getAssertionConsumerUrl
