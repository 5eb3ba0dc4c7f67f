/*
 * Holds an unbound reference to ServiceProviderMetadata's getId, paired with uuid in mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataId = ServiceProviderMetadata::getId
