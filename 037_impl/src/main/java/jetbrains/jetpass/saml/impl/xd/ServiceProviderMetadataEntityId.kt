/*
 * Holds an unbound reference to ServiceProviderMetadata's getEntityId, paired with samlEntityID.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.ServiceProviderMetadata

val ServiceProviderMetadataEntityId = ServiceProviderMetadata::getEntityId
