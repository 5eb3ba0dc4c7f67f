/*
 * Holds an unbound reference to IdentityProviderMetadata's name, used by event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata

val IdentityProviderMetadataName = IdentityProviderMetadata::name
