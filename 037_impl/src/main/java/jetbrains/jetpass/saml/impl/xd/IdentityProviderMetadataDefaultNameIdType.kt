/*
 * Holds an unbound reference to IdentityProviderMetadata's getDefaultNameIdType for event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata

val IdentityProviderMetadataDefaultNameIdType = IdentityProviderMetadata::getDefaultNameIdType
