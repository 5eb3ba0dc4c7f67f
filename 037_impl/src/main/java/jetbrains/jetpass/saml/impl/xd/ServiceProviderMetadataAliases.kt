/*
 * Holds an unbound reference to ServiceProviderMetadata's getAliases, paired with history in
 * mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataAliases = ServiceProviderMetadata::getAliases
