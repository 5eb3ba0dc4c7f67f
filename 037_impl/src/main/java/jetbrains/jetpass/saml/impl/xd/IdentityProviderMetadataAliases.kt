/*
 * Holds an unbound reference to IdentityProviderMetadata's getAliases, used by event mapping.
 */
package jetbrains.jetpass.saml.impl.xd

import jetbrains.jetpass.saml.api.IdentityProviderMetadata

val IdentityProviderMetadataAliases = IdentityProviderMetadata::getAliases
