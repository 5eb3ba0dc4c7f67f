/*
 * Holds an unbound reference to IdentityProviderMetadata's getId, paired with uuid in mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata

val IdentityProviderMetadataId = IdentityProviderMetadata::getId
