/*
 * Holds an unbound reference to IdentityProviderMetadata's getEntityId, paired in event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata

val IdentityProviderMetadataEntityId = IdentityProviderMetadata::getEntityId
