/*
 * Holds an unbound reference to ServiceProviderMetadata's getDescription, used by event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataDescription = ServiceProviderMetadata::getDescription
