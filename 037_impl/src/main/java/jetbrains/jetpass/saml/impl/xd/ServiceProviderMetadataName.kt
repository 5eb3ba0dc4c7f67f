/*
 * Holds an unbound reference to ServiceProviderMetadata's name, used by event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataName = ServiceProviderMetadata::name
